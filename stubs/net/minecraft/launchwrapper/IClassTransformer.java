// Stand-in for LaunchWrapper's IClassTransformer, which no registry serves: only what the mod uses.
package net.minecraft.launchwrapper;

public interface IClassTransformer
{
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
