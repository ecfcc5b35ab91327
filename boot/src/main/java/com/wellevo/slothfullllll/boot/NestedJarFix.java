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
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

// Redirects the Files.newByteChannel call in ZipFileSystem's constructor to a hook class that is
// defined next to ZipFileSystem, so nested jars are read from a cached copy on disk.
final class NestedJarFix {
	private static final String TARGET = "jdk.nio.zipfs.ZipFileSystem";
	private static final String HOOK = "jdk/nio/zipfs/SlothfullllllNestedJars";
	private static final String TEMPLATE = "com/wellevo/slothfullllll/boot/NestedJarHook";
	private static final String DESC = "(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/nio/channels/SeekableByteChannel;";

	private NestedJarFix() {
	}

	static void apply() throws Throwable {
		// ZipFileSystem lives in jdk.zipfs, which the platform loader serves.
		Class<?> target = Class.forName(TARGET, false, ClassLoader.getPlatformClassLoader());

		Instrumentation instrumentation = ModuleGraphFix.instrumentation();

		// Without retransformation the original reader stays in place.
		if (!instrumentation.isRetransformClassesSupported()) {
			return;
		}

		// The hook is defined into the same loader, and same package, as ZipFileSystem, unless it is
		// already there.
		try {
			Class.forName(HOOK.replace('/', '.'), false, target.getClassLoader());
		} catch (ClassNotFoundException e) {
			// Defined into ZipFileSystem's package and loader, so the patched constructor can link
			// to the hook.
			ModuleGraphFix.implLookup().in(target).defineClass(hookBytes());
		}

		// The transformer reports back whether the patch was applied.
		boolean[] patched = new boolean[1];
		ClassFileTransformer transformer = new ClassFileTransformer() {
			@Override
			public byte[] transform(Module module, ClassLoader loader, String internalName, Class<?> redefined,
								   ProtectionDomain domain, byte[] classfileBuffer) {
				if (redefined != target) return null;
				try {
					byte[] rewritten = patch(classfileBuffer);
					patched[0] = rewritten != null;
					return rewritten;
				} catch (Throwable t) {
					SlothfullllllService.LOGGER.warn("Could not patch the nested jar reader", t);
					return null;
				}
			}
		};
		// true is required, or retransformClasses never calls this transformer.
		instrumentation.addTransformer(transformer, true);
		try {
			instrumentation.retransformClasses(target);
		} finally {
			// Removed even when retransformation throws, so later class loads are not touched.
			instrumentation.removeTransformer(transformer);
		}

		SlothfullllllService.LOGGER.info(patched[0]
			? "Nested jars are read from disk instead of being held in memory"
			: "Nested jar reader left as is, ZipFileSystem does not have the expected shape");
	}

	// Redirects the channel factory call in the constructors to the hook, returns null when there
	// is not exactly one such call.
	static byte[] patch(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);

		int replaced = 0;
		for (MethodNode method : node.methods) {
			// Only constructors are searched, and other methods that open channels keep the
			// original call.
			if (!method.name.equals("<init>")) continue;

			for (AbstractInsnNode insn : method.instructions) {
				if (!(insn instanceof MethodInsnNode call)) continue;
				// Matching the exact descriptor leaves the other newByteChannel overloads alone.
				// The hook's channel method takes the same descriptor, so only the owner and name
				// change.
				if (call.getOpcode() != Opcodes.INVOKESTATIC || !call.owner.equals("java/nio/file/Files")
					|| !call.name.equals("newByteChannel") || !call.desc.equals(DESC)) {
					continue;
				}
				// Editing the instruction in place keeps labels and offsets, and the stack effect
				// is identical.
				call.owner = HOOK;
				call.name = "channel";
				replaced++;
			}
		}
		// Any other number of call sites means the class does not have the expected shape.
		if (replaced != 1) return null;

		// ClassWriter(0) keeps the original frames and max values, which are still correct.
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}

	// The hook renamed to the internal name which the patched ZipFileSystem calls.
	private static byte[] hookBytes() throws IOException {
		ClassWriter writer = new ClassWriter(0);
		try (InputStream in = NestedJarFix.class.getResourceAsStream("NestedJarHook.class")) {
			if (in == null) throw new IOException("Missing NestedJarHook.class");
			new ClassReader(in.readAllBytes()).accept(new ClassRemapper(writer, new SimpleRemapper(TEMPLATE, HOOK)), 0);
		}
		return writer.toByteArray();
	}
}
