// Stand-in for Minecraft 1.9 to 1.12.2's EntityLivingBase, which no registry serves: only its item
// use, with the readable names of a development game.
package net.minecraft.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;

public class EntityLivingBase
{
    public final Map<EnumHand, ItemStack> heldItems = new EnumMap<>(EnumHand.class);
    private EnumHand activeHand;
    public ItemStack activeItemStack;
    public int activeItemStackUseCount;

    public ItemStack getHeldItem(EnumHand hand) { return heldItems.get(hand); }

    public EnumHand getActiveHand() { return activeHand; }

    public boolean isHandActive() { return activeHand != null; }

    public void setActiveHand(EnumHand hand, int ticks) {
        if(getHeldItem(hand) != null) {
            activeHand = hand;
            activeItemStack = getHeldItem(hand);
            activeItemStackUseCount = ticks;
        }
    }

    // The use goes on while the active stack is held.
    public void updateActiveHand() {
        if(isHandActive()) {
            ItemStack held = getHeldItem(getActiveHand());
            if(held == this.activeItemStack) {
                if(--activeItemStackUseCount == 0) onItemUseFinish();
            }
            else resetActiveHand();
        }
    }

    // Consumes one item of the active stack.
    public void onItemUseFinish() {
        if(isHandActive()) {
            activeItemStack.count--;
            resetActiveHand();
        }
    }

    public void stopActiveHand() { resetActiveHand(); }

    public void resetActiveHand() {
        activeHand = null;
        activeItemStack = null;
    }
}
