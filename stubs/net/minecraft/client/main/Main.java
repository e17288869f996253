// Stand-in for Minecraft's main, which no registry serves: it applies a player's actions, one a line,
// to a 1.12 living entity and to a 1.8 player, each with its own stacks.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;

public final class Main
{
    // A use lasts a few ticks, so that a run stays short.
    private static final int USE_TICKS = 3;

    public static void main(String[] args) throws IOException {
        EntityLivingBase living = new EntityLivingBase();
        EntityPlayer player = new EntityPlayer();
        List<ItemStack> livingStacks = new ArrayList<>(), playerStacks = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = in.readLine()) != null;) {
            String action = line.trim();
            String[] words = action.split(" +");
            if(words.length == 3 && words[0].equals("hold") && words[2].matches("\\d{1,9}")) {
                // The stack held before stays in the inventory.
                ItemStack stack = new ItemStack(words[1], Integer.parseInt(words[2]));
                livingStacks.add(stack);
                living.heldItems.put(EnumHand.MAIN_HAND, stack);
                playerStacks.add(stack = new ItemStack(stack.item, stack.count));
                player.heldItem = stack;
            }
            else if(action.equals("use")) {
                living.setActiveHand(EnumHand.MAIN_HAND, USE_TICKS);
                player.setItemInUse(player.getHeldItem(), USE_TICKS);
            }
            else if(action.equals("tick")) {
                living.updateActiveHand();
                player.onUpdate();
            }
            // The server's word that the use has finished.
            else if(action.equals("finish")) {
                living.onItemUseFinish();
                player.onItemUseFinish();
            }
            else {
                System.out.println("Unknown action: " + line);
                continue;
            }
            print("1.12 living entity", livingStacks, living.getHeldItem(EnumHand.MAIN_HAND), living.activeItemStack, living.activeItemStackUseCount);
            print("1.8 player", playerStacks, player.getHeldItem(), player.itemInUse, player.itemInUseCount);
        }
    }

    private static void print(String who, List<ItemStack> stacks, ItemStack held, ItemStack inUse, int ticksLeft) {
        StringJoiner shown = new StringJoiner(", ", who + ": ", "; in use: ");
        for(ItemStack stack : stacks) shown.add(stack.item + " x" + stack.count + (stack == held ? " (held)" : ""));
        System.out.println(shown + (inUse == null ? "nothing" : inUse.item + ", " + ticksLeft + " ticks left"));
    }
}
