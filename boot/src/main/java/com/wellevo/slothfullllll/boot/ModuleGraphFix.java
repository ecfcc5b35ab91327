package com.wellevo.slothfullllll.boot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

// Patches java.lang.module.Resolver#makeGraph to take one of its collections from a hook class that
// is defined next to Resolver. Also provides the Instrumentation instance, attaching our own agent
// when needed, and the trusted lookup used by the other patches.
final class ModuleGraphFix {
	private static final String HOOK = "java/lang/module/SlothfullllllResolverHook";
	private static final String TEMPLATE = "com/wellevo/slothfullllll/boot/ResolverHook";
	private static final String AGENT = "com.wellevo.slothfullllll.boot.SlothAgent";

	private ModuleGraphFix() {
	}

	static void apply() throws Throwable {
		long start = System.nanoTime();
		// Resolver is a boot class, hence the null loader. It is not initialised here.
		Class<?> target = Class.forName("java.lang.module.Resolver", false, null);

		Instrumentation instrumentation = instrumentation();

		if (!instrumentation.isRetransformClassesSupported()) {
			SlothfullllllService.LOGGER.info("Module graph speedup skipped, this JVM cannot retransform classes");
			return;
		}

		// The hook is defined into the same loader, and package, as Resolver, unless it is already
		// there.
		try {
			// The boot loader is searched, which is where the hook is defined.
			Class.forName(HOOK.replace('/', '.'), false, null);
		} catch (ClassNotFoundException e) {
			// Defined in java.lang.module by the boot loader, so Resolver can link to it.
			implLookup().in(target).defineClass(hookBytes());
		}

		// The transformer reports back whether the patch was applied.
		boolean[] patched = new boolean[1];
		ClassFileTransformer transformer = new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
								   ProtectionDomain domain, byte[] classfileBuffer) {
				if (redefined != target) return null;
				try {
					byte[] rewritten = patch(classfileBuffer);
					patched[0] = rewritten != null;
					return rewritten;
				} catch (Throwable t) {
					SlothfullllllService.LOGGER.warn("Could not patch Resolver#makeGraph", t);
					return null;
				}
			}
		};
		instrumentation.addTransformer(transformer, true);
		try {
			instrumentation.retransformClasses(target);
		} finally {
			instrumentation.removeTransformer(transformer);
		}

		if (patched[0]) {
			SlothfullllllService.LOGGER.info("Module graph speedup installed in {} ms", (System.nanoTime() - start) / 1_000_000);
		} else {
			SlothfullllllService.LOGGER.info("Module graph speedup skipped, Resolver#makeGraph does not have the expected shape");
		}
	}

	// Replaces the third Map.values() call in Resolver.makeGraph with a call to the hook, returns
	// null when the method does not have the expected shape.
	static byte[] patch(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);

		for (MethodNode method : node.methods) {
			// Only the first makeGraph is examined. If it does not match, null is returned without
			// looking at any other method.
			if (!method.name.equals("makeGraph")) continue;

			// Exactly three Map.values() calls are expected, the third one directly followed by an
			// iterator() call.
			List<MethodInsnNode> calls = new ArrayList<>();
			for (AbstractInsnNode insn : method.instructions) {
				if (insn instanceof MethodInsnNode call && call.owner.equals("java/util/Map") && call.name.equals("values")) {
					calls.add(call);
				}
			}
			// Any other count means a different method body, and nothing is changed.
			if (calls.size() != 3) return null;

			MethodInsnNode closure = calls.get(2);
			// The iterator() check ties the match to the call whose result is iterated.
			if (!(closure.getNext() instanceof MethodInsnNode next) || !next.name.equals("iterator")) return null;

			// The hook takes the same Map receiver that values() consumed and returns a
			// Collection, so the stack is unchanged and iterator() still applies.
			method.instructions.set(closure, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK,
				"nonAutomaticReads", "(Ljava/util/Map;)Ljava/util/Collection;", false));

			// ClassWriter(0) keeps the original frames and max values. These stay valid because
			// the replacement has the same stack effect.
			ClassWriter writer = new ClassWriter(0);
			node.accept(writer);
			return writer.toByteArray();
		}

		return null;
	}

	// The hook renamed to the internal name which the patched Resolver calls.
	private static byte[] hookBytes() throws IOException {
		ClassWriter writer = new ClassWriter(0);
		new ClassReader(read("ResolverHook.class")).accept(new ClassRemapper(writer, new SimpleRemapper(TEMPLATE, HOOK)), 0);
		return writer.toByteArray();
	}

	// Loads our agent class into the system class loader and returns its Instrumentation, attaching
	// the agent first when it has none yet.
	static Instrumentation instrumentation() throws Throwable {
		ClassLoader system = ClassLoader.getSystemClassLoader();

		// Uses the system loader's copy of the agent class, defining one there if it has none.
		Class<?> agent;
		try {
			// The system loader's copy is used because its static field is what gets read below.
			agent = Class.forName(AGENT, true, system);
		} catch (ClassNotFoundException e) {
			byte[] bytes = read("SlothAgent.class");
			MethodHandle define = implLookup().findVirtual(ClassLoader.class, "defineClass",
				MethodType.methodType(Class.class, String.class, byte[].class, int.class, int.class));
			// ClassLoader.defineClass is protected, so it is reached through the lookup.
			agent = (Class<?>) define.invoke(system, AGENT, bytes, 0, bytes.length);
		}

		Field field = agent.getField("instrumentation");
		// Null means no agent has run for that class yet. Once the field is set, later calls skip
		// attaching.
		if (field.get(null) == null) {
			Path jar = Files.createTempFile("slothfullllll-agent", ".jar");
			try {
				Manifest manifest = new Manifest();
				Attributes attributes = manifest.getMainAttributes();
				attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
				// The jar holds only a manifest, and the agent class itself comes from the system
				// loader.
				attributes.putValue("Launcher-Agent-Class", AGENT);
				// Both capabilities must be requested, or isRetransformClassesSupported is false
				// and every patch is skipped.
				attributes.putValue("Can-Redefine-Classes", "true");
				attributes.putValue("Can-Retransform-Classes", "true");
				// Closing right away writes a jar with the manifest and no entries.
				new JarOutputStream(Files.newOutputStream(jar), manifest).close();

				MethodHandle load = implLookup().findStatic(Class.forName("sun.instrument.InstrumentationImpl", false, null),
					"loadAgent", MethodType.methodType(void.class, String.class));
				// Runs the agent named in the manifest inside this JVM.
				load.invoke(jar.toString());
			} finally {
				// A jar that cannot be deleted now is deleted when the JVM exits.
				try {
					Files.deleteIfExists(jar);
				} catch (IOException e) {
					jar.toFile().deleteOnExit();
				}
			}
		}

		Instrumentation instrumentation = (Instrumentation) field.get(null);
		// Checked again because loadAgent can return without the agent having set the field.
		if (instrumentation == null) {
			throw new IllegalStateException("The agent did not receive an Instrumentation instance");
		}
		return instrumentation;
	}

	static MethodHandles.Lookup implLookup() throws NoSuchFieldException {
		// IMPL_LOOKUP is private, so it is read through Unsafes.
		return (MethodHandles.Lookup) Unsafes.getStatic(MethodHandles.Lookup.class, "IMPL_LOOKUP");
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = ModuleGraphFix.class.getResourceAsStream(name)) {
			if (in == null) throw new IOException("Missing " + name);
			return in.readAllBytes();
		}
	}
}
