/*
 * Rewrites two entity classes as they load so that finishing the use of an item only goes ahead
 * while the in-use stack still matches the stack in hand. The static flag set by injectData
 * decides which of the two name sets every lookup in Transformer uses. The transform method picks
 * the living-entity path or the player path by class name and by which in-use field the class
 * declares. Each path swaps a reference comparison in the per-tick update for an
 * ItemStack.areItemsEqual call. It also adds a guard to onItemUseFinish, built by
 * injectStopUsingItem, that stops the use and returns when the two stacks differ.
 */
package git.jbredwards.nde;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

/**
 *
 * Stops the in-use item from finishing when it no longer matches the held item
 *
 */
@IFMLLoadingPlugin.Name("No Double Eat Plugin")
@IFMLLoadingPlugin.SortingIndex(1001)
@Mod(modid = "no_double_eat", name = "No Double Eat", version = "1.0.0", acceptedMinecraftVersions = "[1.8,1.12.2]")
public final class Main implements IFMLLoadingPlugin
{
    /**
     * Set in injectData and read by every name lookup in Transformer. Until injectData sets it, it
     * is false, so the readable names are matched.
     */
    private static boolean obfuscated;

    @Nonnull
    @Override
    public String[] getASMTransformerClass() {
        // This is a binary name with $ because Transformer is nested. The loader creates the
        // transformer from this string, so renaming or moving the class means updating it.
        return new String[]{"git.jbredwards.nde.Main$Transformer"};
    }

    @Override
    public void injectData(@Nonnull Map<String, Object> data) {
        obfuscated = (Boolean)data.get("runtimeDeobfuscationEnabled");
    }

    /**
     * These three return null, so no mod container, setup class or access transformer is supplied
     * by this plugin.
     */
    @Nullable
    @Override
    public String getModContainerClass() { return null; }

    @Nullable
    @Override
    public String getSetupClass() { return null; }

    @Nullable
    @Override
    public String getAccessTransformerClass() { return null; }

    public static final class Transformer implements IClassTransformer
    {
        @Nullable
        @Override
        public byte[] transform(@Nullable String name, @Nullable String transformedName, @Nullable byte[] basicClass) {
            // Null input means there is no class data, so null is passed back instead of being
            // parsed.
            if(basicClass == null) return null;

            if("net.minecraft.entity.EntityLivingBase".equals(transformedName))
            {
                // The class is parsed with flags 0, so its existing frames are kept and written
                // back, since the writer below only recomputes maxs.
                ClassReader reader = new ClassReader(basicClass);
                ClassNode classNode = new ClassNode();
                reader.accept(classNode, 0);

                //only transform if this version has an activeItemStack field
                if(fieldExists(classNode, obfuscated ? "field_184627_bm" : "activeItemStack")) return transformLiving(classNode);
            }
            // If this class lacks the expected field, it falls through and is returned unmodified.
            if("net.minecraft.entity.player.EntityPlayer".equals(transformedName))
            {
                ClassReader reader = new ClassReader(basicClass);
                ClassNode classNode = new ClassNode();
                reader.accept(classNode, 0);

                if(fieldExists(classNode, obfuscated ? "field_71074_e" : "itemInUse")) return transformPlayer(classNode);
            }

            // Any other class, or a target class without its field, keeps its original bytes.
            return basicClass;
        }

        /**
         * This is a linear match on the field name only; the descriptor is not compared.
         */
        private static boolean fieldExists(@Nonnull ClassNode classNode, @Nonnull String fieldName) {
            for(FieldNode fieldNode : classNode.fields) {
                if(fieldNode.name.equals(fieldName)) return true;
            }

            return false;
        }

        @Nonnull
        private static byte[] transformLiving(@Nonnull ClassNode classNode) {
            for(MethodNode methodNode : classNode.methods)
            {
                if(methodNode.name.equals(obfuscated ? "func_184608_ct" : "updateActiveHand"))
                {
                    // toArray takes a snapshot, so inserting into the list does not disturb the
                    // loop, and the break stops after the first match.
                    for(AbstractInsnNode insn : methodNode.instructions.toArray())
                    {
                        // This matches a read of the in-use stack directly followed by a jump.
                        // areItemsEqual goes between them, taking the two stacks the jump compared
                        // and pushing a boolean, and IFEQ then jumps when it returns 0. For
                        // example, two distinct stack objects with equal items used to make a
                        // reference jump branch; now areItemsEqual returns 1 and execution falls
                        // through. The jump must have taken two operands for the stack to balance.
                        if(insn.getOpcode() == Opcodes.GETFIELD && insn.getNext() instanceof JumpInsnNode && ((FieldInsnNode)insn).name.equals(obfuscated ? "field_184627_bm" : "activeItemStack"))
                        {
                            ((JumpInsnNode)insn.getNext()).setOpcode(Opcodes.IFEQ);
                            methodNode.instructions.insert(insn, new MethodInsnNode(INVOKESTATIC, "net/minecraft/item/ItemStack", obfuscated ? "func_179545_c" : "areItemsEqual", "(Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ItemStack;)Z", false));
                            break;
                        }
                    }
                }
                else if(methodNode.name.equals(obfuscated ? "func_71036_o" : "onItemUseFinish"))
                {
                    // The list pushes activeItemStack and getHeldItem(getActiveHand()), then adds
                    // the guard. The two ALOAD 0 are the receivers for getHeldItem and
                    // getActiveHand.
                    InsnList list = new InsnList();
                    list.add(new VarInsnNode(ALOAD, 0));
                    list.add(new FieldInsnNode(GETFIELD, classNode.name, obfuscated ? "field_184627_bm" : "activeItemStack", "Lnet/minecraft/item/ItemStack;"));
                    list.add(new VarInsnNode(ALOAD, 0));
                    list.add(new VarInsnNode(ALOAD, 0));
                    list.add(new MethodInsnNode(INVOKEVIRTUAL, classNode.name, obfuscated ? "func_184600_cs" : "getActiveHand", "()Lnet/minecraft/util/EnumHand;", false));
                    list.add(new MethodInsnNode(INVOKEVIRTUAL, classNode.name, obfuscated ? "func_184586_b" : "getHeldItem", "(Lnet/minecraft/util/EnumHand;)Lnet/minecraft/item/ItemStack;", false));
                    list.add(injectStopUsingItem(new MethodInsnNode(INVOKEVIRTUAL, classNode.name, obfuscated ? "func_184597_cx" : "stopActiveHand", "()V", false)));

                    // insert(node, list) places the guard after the method's first instruction
                    // node, not before it.
                    methodNode.instructions.insert(methodNode.instructions.getFirst(), list);
                }
            }

            //frames are inserted manually, only max stack and max locals are recomputed
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            classNode.accept(writer);
            return writer.toByteArray();
        }

        @Nonnull
        private static byte[] transformPlayer(@Nonnull ClassNode classNode) {
            for(MethodNode methodNode : classNode.methods)
            {
                if(methodNode.name.equals(obfuscated ? "func_70071_h_" : "onUpdate"))
                {
                    for(AbstractInsnNode insn : methodNode.instructions.toArray())
                    {
                        // Here the jump must be IF_ACMPNE, a reference inequality test, and it is
                        // replaced the same way as in the living path.
                        if(insn.getOpcode() == Opcodes.GETFIELD && insn.getNext().getOpcode() == Opcodes.IF_ACMPNE && ((FieldInsnNode)insn).name.equals(obfuscated ? "field_71074_e" : "itemInUse"))
                        {
                            ((JumpInsnNode)insn.getNext()).setOpcode(Opcodes.IFEQ);
                            methodNode.instructions.insert(insn, new MethodInsnNode(INVOKESTATIC, "net/minecraft/item/ItemStack", obfuscated ? "func_179545_c" : "areItemsEqual", "(Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ItemStack;)Z", false));
                            break;
                        }
                    }
                }
                else if(methodNode.name.equals(obfuscated ? "func_71036_o" : "onItemUseFinish"))
                {
                    // This is the same guard as the living path, but it compares itemInUse with
                    // the no-argument getHeldItem and stops with stopUsingItem.
                    InsnList list = new InsnList();
                    list.add(new VarInsnNode(ALOAD, 0));
                    list.add(new FieldInsnNode(GETFIELD, classNode.name, obfuscated ? "field_71074_e" : "itemInUse", "Lnet/minecraft/item/ItemStack;"));
                    list.add(new VarInsnNode(ALOAD, 0));
                    list.add(new MethodInsnNode(INVOKEVIRTUAL, classNode.name, obfuscated ? "func_70694_bm" : "getHeldItem", "()Lnet/minecraft/item/ItemStack;", false));
                    list.add(injectStopUsingItem(new MethodInsnNode(INVOKEVIRTUAL, classNode.name, obfuscated ? "func_71034_by" : "stopUsingItem", "()V", false)));

                    methodNode.instructions.insert(methodNode.instructions.getFirst(), list);
                }
            }

            //frames are inserted manually, only max stack and max locals are recomputed
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            classNode.accept(writer);
            return writer.toByteArray();
        }

        //if the two stacks on the operand stack differ, stop using the item and return early
        @Nonnull
        private static InsnList injectStopUsingItem(@Nonnull MethodInsnNode stopUsingItem) {
            // Two references must already be on the operand stack. Objects.equals is true when
            // both are null or the first's equals accepts the second, and IFNE then jumps past the
            // stop call. Otherwise the stop method runs and the void RETURN exits, so the target
            // method must return void.
            InsnList list = new InsnList();
            LabelNode label = new LabelNode();

            list.add(new MethodInsnNode(INVOKESTATIC, "java/util/Objects", "equals", "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
            list.add(new JumpInsnNode(IFNE, label));
            list.add(new VarInsnNode(ALOAD, 0));
            list.add(stopUsingItem);
            list.add(new InsnNode(Opcodes.RETURN));
            list.add(label);
            // The writer computes no frames, so the jump target needs this one. F_SAME declares
            // the previous frame's locals with an empty stack, which holds because IFNE popped the
            // boolean.
            list.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            return list;
        }
    }
}
