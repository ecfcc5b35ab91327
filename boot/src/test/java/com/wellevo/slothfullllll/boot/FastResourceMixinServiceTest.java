/*
 * Exercises how SlothfullllllService installs the wrapper and how the wrapper answers lookups. A
 * module class loader's lookups come from its jars or its fallback, and any other loader's go to
 * the wrapped service. The wrapped service is a proxy that returns the text wrapped for every
 * call, so any other answer proves the index served it.
 */
package com.wellevo.slothfullllll.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import cpw.mods.cl.ModuleClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

class FastResourceMixinServiceTest {
    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void initializeWrapsTheMixinServiceOnce() throws IOException {
        // Removed so that Config starts from a freshly written file, in which every switch is on.
        Files.deleteIfExists(Config.FILE);
        IMixinService original = MixinService.getService();
        SlothfullllllService service = new SlothfullllllService();
        service.initialize(null);
        IMixinService fast = MixinService.getService();
        assertInstanceOf(FastResourceMixinService.class, fast);
        assertEquals(original.getName(), fast.getName());
        // A second initialize must find the wrapper in place and leave it, not wrap it again.
        service.initialize(null);
        assertSame(fast, MixinService.getService());
    }

    @Test
    void topLevelJsonComesFromTheJarsThatHoldIt(@TempDir Path temp) throws IOException {
        Path one = temp.resolve("one.jar");
        Path two = temp.resolve("two.jar");
        // Both jars hold shared.json, each containing its own file name, and only two.jar holds
        // own.json. Their automatic module names, one and two, come from the file names.
        for (Path jar : new Path[] {one, two}) {
            try (FileSystem files = FileSystems.newFileSystem(jar, Map.of("create", "true"))) {
                Files.writeString(files.getPath("shared.json"), jar.getFileName().toString());
                if (jar == two) Files.writeString(files.getPath("own.json"), "two");
            }
        }
        Path folder = Files.createDirectory(temp.resolve("fallback"));
        Files.writeString(folder.resolve("missing.json"), "fallback");
        // Only this folder holds missing.json, and the null parent keeps the test classpath out of
        // its lookups.
        ClassLoader fallback = new URLClassLoader(new URL[] {folder.toUri().toURL()}, null);
        Configuration modules = ModuleLayer.boot().configuration().resolve(ModuleFinder.of(one, two), ModuleFinder.of(), Set.of("one", "two"));
        ModuleClassLoader loader = new ModuleClassLoader("test", modules, fallback);
        IMixinService wrapped = (IMixinService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMixinService.class},
            (proxy, method, args) -> new ByteArrayInputStream("wrapped".getBytes()));
        FastResourceMixinService fast = new FastResourceMixinService(wrapped);

        Thread.currentThread().setContextClassLoader(loader);
        assertEquals("two", read(fast.getResourceAsStream("own.json")));
        // Held by both jars: the first of them, as the loader itself finds it.
        assertEquals(read(loader.getResourceAsStream("shared.json")), read(fast.getResourceAsStream("shared.json")));
        // Neither jar holds missing.json, yet the answer is the fallback folder's, not the
        // proxy's, so the index reaches the module loader's fallback too.
        assertEquals("fallback", read(fast.getResourceAsStream("missing.json")));
        Thread.currentThread().setContextClassLoader(fallback);
        // A plain URLClassLoader yields no index, so the same name now reaches the proxy.
        assertEquals("wrapped", read(fast.getResourceAsStream("missing.json")));
    }
}
