// Stand-in for Minecraft 1.8's EntityPlayer, which no registry serves: only its item use, with the
// readable names of a development game. It stands beside the 1.12 living entity, not under it.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

public class EntityPlayer
{
    public ItemStack heldItem;
    public ItemStack itemInUse;
    public int itemInUseCount;

    public ItemStack getHeldItem() { return heldItem; }

    public void setItemInUse(ItemStack stack, int duration) {
        if(stack != null) {
            itemInUse = stack;
            itemInUseCount = duration;
        }
    }

    // The use goes on while the stack in use is held.
    public void onUpdate() {
        if(this.itemInUse != null) {
            ItemStack held = getHeldItem();
            if(held == this.itemInUse) {
                if(--itemInUseCount == 0) onItemUseFinish();
            }
            else clearItemInUse();
        }
    }

    // Consumes one item of the stack in use.
    public void onItemUseFinish() {
        if(itemInUse != null) {
            itemInUse.count--;
            clearItemInUse();
        }
    }

    public void stopUsingItem() { clearItemInUse(); }

    public void clearItemInUse() { itemInUse = null; }
}
