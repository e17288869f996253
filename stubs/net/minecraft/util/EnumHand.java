// Stand-in for Minecraft 1.12's EnumHand, which no registry serves.
package net.minecraft.util;

public enum EnumHand
{
    MAIN_HAND,
    OFF_HAND
}
