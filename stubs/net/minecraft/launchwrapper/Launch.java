// Stand-in for LaunchWrapper's launcher and Forge's coremod loading, which no registry serves.
package net.minecraft.launchwrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

import org.objectweb.asm.ClassReader;

/**
 * In LaunchWrapper, Launch is only the entry class and class loading sits in a separate
 * LaunchClassLoader; this stub is the loader itself and also reads the coremod manifest as Forge
 * does.
 */
public class Launch extends URLClassLoader
{
    private final List<IClassTransformer> transformers = new ArrayList<>();

    public Launch(File jar) throws IOException {
        super(new URL[]{jar.toURI().toURL()}, Launch.class.getClassLoader());
    }

    // Usage: Launch MOD_JAR, with the player's actions on standard input.
    public static void main(String[] args) throws Exception {
        new Launch(new File(args[0])).launch(false);
    }

    public void launch(boolean obfuscated) throws Exception {
        Attributes manifest;
        try(JarFile jar = new JarFile(new File(getURLs()[0].toURI()))) {
            manifest = jar.getManifest().getMainAttributes();
        }
        Class<?> pluginClass = loadClass(manifest.getValue("FMLCorePlugin"));
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin)pluginClass.newInstance();
        System.out.println("Coremod: " + pluginClass.getAnnotation(IFMLLoadingPlugin.Name.class).value());
        Mod mod = pluginClass.getAnnotation(Mod.class);
        if("true".equals(manifest.getValue("FMLCorePluginContainsFMLMod")) && mod != null) {
            System.out.println("Mod: " + mod.modid() + ", " + mod.name() + " " + mod.version() + " for Minecraft " + mod.acceptedMinecraftVersions());
        }
        Map<String, Object> data = new HashMap<>();
        data.put("runtimeDeobfuscationEnabled", obfuscated);
        plugin.injectData(data);
        for(String name : plugin.getASMTransformerClass()) {
            transformers.add((IClassTransformer)Class.forName(name, true, pluginClass.getClassLoader()).newInstance());
            System.out.println("Registered transformer " + name);
        }
        System.out.println("Container, setup, access transformer: " + plugin.getModContainerClass() + ", " + plugin.getSetupClass() + ", " + plugin.getAccessTransformerClass());
        loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object)new String[0]);
    }

    // The coremod's classes come from its jar, Minecraft's through the transformers, the rest from the parent.
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized(getClassLoadingLock(name)) {
            String path = name.replace('.', '/') + ".class";
            boolean game = name.startsWith("net.minecraft.") && !name.startsWith("net.minecraft.launchwrapper.");
            URL own;
            if(findLoadedClass(name) != null || (own = findResource(path)) == null && !game) return super.loadClass(name, resolve);
            try {
                byte[] bytes = game ? gameBytes(path) : read(own);
                if(game) for(IClassTransformer transformer : transformers) bytes = transformer.transform(name, name, bytes);
                if(bytes == null) throw new ClassNotFoundException(name);
                return defineClass(name, bytes, 0, bytes.length);
            }
            catch(IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    protected byte[] gameBytes(String path) throws IOException {
        URL url = getParent().getResource(path);
        return url == null ? null : read(url);
    }

    public static byte[] read(URL url) throws IOException {
        try(InputStream in = url.openStream()) {
            return new ClassReader(in).b;
        }
    }
}
