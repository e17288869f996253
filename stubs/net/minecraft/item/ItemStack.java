// Stand-in for Minecraft's ItemStack, which no registry serves: an item name and a count. Like the
// real one, it does not override equals.
package net.minecraft.item;

public class ItemStack
{
    public final String item;
    public int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    // Null equals only null.
    public static boolean areItemsEqual(ItemStack stackA, ItemStack stackB) {
        return stackA == null ? stackB == null : stackB != null && stackA.item.equals(stackB.item);
    }
}
