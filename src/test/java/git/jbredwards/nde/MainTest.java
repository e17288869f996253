/*
 * Tests the built mod jar by launching it through Launch as a coremod, feeding game actions on
 * standard input and checking the lines the game's main prints; one test also calls the
 * transformer directly on class bytes. play swaps System.in and System.out around a single launch
 * and puts them back afterwards, and assertGame reads the last two printed lines, which hold the
 * living entity's and the player's state after the final action. Each run builds a new Launch, so
 * the mod's and game's classes are defined again for every run.
 */
package git.jbredwards.nde;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import static org.junit.Assert.*;

public class MainTest
{
    /**
     * Resolved against the working directory; the jar must already be built there, since launch
     * opens it to read the manifest.
     */
    private static final File JAR = new File("target/no-double-eat.jar");

    // Launches the mod and the game on the actions given, and gives what was printed.
    private static String play(Launch launch, boolean obfuscated, String... actions) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With no actions the input is empty, so the game's loop ends at once and only the loading
        // lines get printed.
        System.setIn(new ByteArrayInputStream(String.join("\n", actions).getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            // The finally block restores both streams even when the launch throws, so a failing
            // test leaves later tests printing normally.
            launch.launch(obfuscated);
        }
        finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    // Checks what both entities show after the last action.
    private static void assertGame(Launch launch, boolean obfuscated, String expected, String... actions) throws Exception {
        // Each accepted action prints the living entity's line and then the player's line, so the
        // last two lines show the state after the last action.
        String[] lines = play(launch, obfuscated, actions).split("\n");
        assertEquals("1.12 living entity: " + expected, lines[lines.length - 2]);
        assertEquals("1.8 player: " + expected, lines[lines.length - 1]);
    }

    private static void assertGame(String expected, String... actions) throws Exception {
        assertGame(new Launch(JAR), false, expected, actions);
    }

    @Test
    public void loadsFromItsJarAsCoremodAndMod() throws Exception {
        Launch launch = new Launch(JAR);
        String printed = play(launch, false);
        assertTrue(printed.contains("Coremod: No Double Eat Plugin\n"));
        assertTrue(printed.contains("Mod: no_double_eat, No Double Eat 1.0.0 for Minecraft [1.8,1.12.2]\n"));
        assertTrue(printed.contains("Registered transformer git.jbredwards.nde.Main$Transformer\n"));
        // Main's loader is the Launch itself, so the class was defined from the jar rather than
        // taken from the test classpath.
        assertSame(launch, launch.loadClass("git.jbredwards.nde.Main").getClassLoader());
    }

    @Test
    public void finishingConsumesOnlyTheHeldStack() throws Exception {
        // Expects the apple stack to keep all three items after a switch to bread then finish,
        // while three ticks with the apple still held use one up, leaving apple x2.
        assertGame("apple x3, bread x1 (held); in use: nothing", "hold apple 3", "use", "hold bread 1", "finish");
        assertGame("apple x2 (held); in use: nothing", "hold apple 3", "use", "tick", "tick", "tick");
    }

    @Test
    public void tickingComparesTheHeldItem() throws Exception {
        // The second apple x3 is a new stack of the same item, and the use is expected to keep
        // counting down (3 to 2) instead of ending as it would on the identity check alone.
        assertGame("apple x3, apple x3 (held); in use: apple, 2 ticks left", "hold apple 3", "use", "hold apple 3", "tick");
        assertGame("apple x3, bread x1 (held); in use: nothing", "hold apple 3", "use", "hold bread 1", "tick");
    }

    @Test
    public void everythingElsePassesUntouched() throws Exception {
        IClassTransformer transformer = new Main.Transformer();
        String livingName = "net.minecraft.entity.EntityLivingBase", playerName = "net.minecraft.entity.player.EntityPlayer";
        byte[] living = Launch.read(getClass().getResource("/net/minecraft/entity/EntityLivingBase.class"));
        byte[] player = Launch.read(getClass().getResource("/net/minecraft/entity/player/EntityPlayer.class"));
        // A null class gives null back.
        assertNull(transformer.transform(livingName, livingName, null));
        assertSame(living, transformer.transform("net.minecraft.item.ItemStack", "net.minecraft.item.ItemStack", living));
        // Each entity class without its field, as in the other games.
        assertSame(player, transformer.transform(livingName, livingName, player));
        assertSame(living, transformer.transform(playerName, playerName, living));
    }

    @Test
    public void srgNamesAreRewrittenInANormalGame() throws Exception {
        String living = "net/minecraft/entity/EntityLivingBase.", player = "net/minecraft/entity/player/EntityPlayer.";
        String stack = "Lnet/minecraft/item/ItemStack;";
        String[] names = {
            living + "activeItemStack", "field_184627_bm",
            living + "updateActiveHand()V", "func_184608_ct",
            living + "onItemUseFinish()V", "func_71036_o",
            living + "getActiveHand()Lnet/minecraft/util/EnumHand;", "func_184600_cs",
            living + "getHeldItem(Lnet/minecraft/util/EnumHand;)" + stack, "func_184586_b",
            living + "stopActiveHand()V", "func_184597_cx",
            "net/minecraft/item/ItemStack.areItemsEqual(" + stack + stack + ")Z", "func_179545_c",
            player + "itemInUse", "field_71074_e",
            player + "onUpdate()V", "func_70071_h_",
            player + "onItemUseFinish()V", "func_71036_o",
            player + "getHeldItem()" + stack, "func_70694_bm",
            player + "stopUsingItem()V", "func_71034_by"};
        Map<String, String> srg = new HashMap<>();
        // The array alternates readable key and SRG name, so it steps by two; SimpleRemapper looks
        // methods up as owner.name plus descriptor and fields as owner.name.
        for(int i = 0; i < names.length; i += 2) srg.put(names[i], names[i + 1]);
        // The stand-in game, renamed as a normal game ships it: the switch before finishing
        // consumes nothing, and the new stack of the same item keeps the use going.
        Launch normalGame = new Launch(JAR) {
            @Override
            protected byte[] gameBytes(String path) throws IOException {
                ClassWriter writer = new ClassWriter(0);
                // Flags of 0 suffice because renaming changes no frames or stack sizes.
                new ClassReader(super.gameBytes(path)).accept(new ClassRemapper(writer, new SimpleRemapper(srg)), 0);
                return writer.toByteArray();
            }
        };
        assertGame(normalGame, true, "apple x3, bread x1, apple x2, apple x1 (held); in use: apple, 2 ticks left", "hold apple 3", "use", "hold bread 1", "finish", "hold apple 2", "use", "hold apple 1", "tick");
    }
}
