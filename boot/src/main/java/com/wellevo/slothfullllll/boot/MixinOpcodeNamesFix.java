package com.wellevo.slothfullllll.boot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

// Replaces the body of Mixin's Bytecode.getOpcodeName with a call to a hook class that is defined
// next to Bytecode.
final class MixinOpcodeNamesFix {
	private static final String TARGET = "org.spongepowered.asm.util.Bytecode";
	private static final String HOOK = "org/spongepowered/asm/util/SlothfullllllOpcodeNames";
	private static final String TEMPLATE = "com/wellevo/slothfullllll/boot/OpcodeNamesHook";
	private static final String DESC = "(ILjava/lang/String;I)Ljava/lang/String;";

	private MixinOpcodeNamesFix() {
	}

	static void apply() throws Throwable {
		// Not initialised here, so looking up Bytecode does not run its static initialiser.
		Class<?> target = Class.forName(TARGET, false, SlothfullllllService.class.getClassLoader());

		Instrumentation instrumentation = ModuleGraphFix.instrumentation();

		// Without retransformation the original method stays in place.
		if (!instrumentation.isRetransformClassesSupported()) {
			return;
		}

		// The hook is defined into the same loader, and same package, as Bytecode, unless it is
		// already there.
		try {
			// Checking first means a second apply() does not define the hook again, which would
			// fail with a LinkageError.
			Class.forName(HOOK.replace('/', '.'), false, target.getClassLoader());
		} catch (ClassNotFoundException e) {
			// in(target) gives the lookup Bytecode's package and loader. defineClass only accepts
			// a class in that package, which is why the hook is renamed first.
			ModuleGraphFix.implLookup().in(target).defineClass(hookBytes());
		}

		// The transformer reports back whether the patch was applied.
		boolean[] patched = new boolean[1];
		ClassFileTransformer transformer = new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
								   ProtectionDomain domain, byte[] classfileBuffer) {
				// Returning null leaves any other class retransformed in the meantime unchanged.
				if (redefined != target) return null;
				try {
					byte[] rewritten = patch(classfileBuffer);
					patched[0] = rewritten != null;
					return rewritten;
				} catch (Throwable t) {
					SlothfullllllService.LOGGER.warn("Could not patch Bytecode#getOpcodeName", t);
					return null;
				}
			}
		};
		// true is required, or retransformClasses never calls this transformer.
		instrumentation.addTransformer(transformer, true);
		try {
			instrumentation.retransformClasses(target);
		} finally {
			// Removed even when retransformation throws, so the transformer never sees later class
			// loads.
			instrumentation.removeTransformer(transformer);
		}

		SlothfullllllService.LOGGER.info(patched[0]
			? "Mixin opcode name lookup cached"
			: "Mixin opcode name lookup left as is, Bytecode#getOpcodeName does not have the expected shape");
	}

	// Rewrites Bytecode.getOpcodeName into a call to the hook, returns null when the method does
	// not have the shape it was written against.
	static byte[] patch(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);

		for (MethodNode method : node.methods) {
			// Static is required because the new body reads the arguments from slots 0 to 2, which
			// only holds when there is no receiver.
			if (!method.name.equals("getOpcodeName") || !method.desc.equals(DESC) || (method.access & Opcodes.ACC_STATIC) == 0) {
				continue;
			}

			InsnList instructions = new InsnList();
			instructions.add(new VarInsnNode(Opcodes.ILOAD, 0));
			instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
			instructions.add(new VarInsnNode(Opcodes.ILOAD, 2));
			instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "name", DESC, false));
			instructions.add(new InsnNode(Opcodes.ARETURN));

			method.instructions = instructions;
			// The old handlers and debug ranges point at labels that are no longer in the list.
			method.tryCatchBlocks.clear();
			method.localVariables = null;
			// The three arguments use slots 0 to 2 and are all on the stack at the call.
			// ClassWriter(0) computes nothing, so these must be exact. The body has no branches,
			// so it needs no frames.
			method.maxStack = 3;
			method.maxLocals = 3;

			ClassWriter writer = new ClassWriter(0);
			node.accept(writer);
			return writer.toByteArray();
		}

		return null;
	}

	// The hook renamed to the internal name which the patched Bytecode calls.
	private static byte[] hookBytes() throws IOException {
		ClassWriter writer = new ClassWriter(0);
		try (InputStream in = MixinOpcodeNamesFix.class.getResourceAsStream("OpcodeNamesHook.class")) {
			if (in == null) throw new IOException("Missing OpcodeNamesHook.class");
			// Every reference to TEMPLATE, including the class's own name, becomes HOOK, so the
			// class lands in Bytecode's package.
			new ClassReader(in.readAllBytes()).accept(new ClassRemapper(writer, new SimpleRemapper(TEMPLATE, HOOK)), 0);
		}
		return writer.toByteArray();
	}
}
