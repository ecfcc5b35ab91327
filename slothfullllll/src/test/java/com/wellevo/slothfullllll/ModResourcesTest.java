/*
 * Checks ModResources against a mod list holding one mod, slothfullllll, backed by a temporary
 * folder. open reads from the mod's files when the mod is listed and from the class loader
 * otherwise. openKiwi uses a remembered mod only once. call and callOffThread invoke this class's
 * static methods by name.
 */
package com.wellevo.slothfullllll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Public, as ModResources.call reaches its methods by name.
public class ModResourcesTest {
    /**
     * Released by countDown, which callOffThread runs on another thread.
     */
    private static final CountDownLatch CALLED = new CountDownLatch(1);

    public static String answer() {
        return "answer";
    }

    public static void countDown() {
        CALLED.countDown();
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void opensFromTheModFileOrThroughTheClassLoader(@TempDir Path mod, @TempDir Path other) throws IOException {
        Files.writeString(mod.resolve("a.json"), "mod");
        Files.writeString(other.resolve("a.json"), "loader");
        // Joins the path parts onto the mod folder, so a.json resolves to mod/a.json.
        ModFileInfo file = new ModFileInfo(names -> mod.resolve(String.join("/", names)));
        LoadingModList.of(Map.of("slothfullllll", file));
        ClassLoader loader = new URLClassLoader(new URL[] {other.toUri().toURL()}, null);

        // The leading slash is accepted and the file still comes from the mod folder.
        assertEquals("mod", read(ModResources.open("slothfullllll", "/a.json", loader)));
        // Neither the mod folder nor the loader holds missing.json.
        assertNull(ModResources.open("slothfullllll", "missing.json", loader));
        assertEquals("loader", read(ModResources.open("absent", "a.json", loader)));
        ModResources.rememberKiwiMod((IModInfo) () -> file);
        assertEquals("mod", read(ModResources.openKiwi(loader, "a.json")));
        // The same call now reads through the loader, so the remembered mod served only the first
        // openKiwi.
        assertEquals("loader", read(ModResources.openKiwi(loader, "a.json")));
    }

    @Test
    void callsByNameWithAFallback() throws InterruptedException {
        assertEquals("answer", ModResources.call(ModResourcesTest.class.getName(), "answer", "fallback"));
        // An unknown method or type gives the fallback value instead of throwing.
        assertEquals("fallback", ModResources.call(ModResourcesTest.class.getName(), "missing", "fallback"));
        assertEquals("fallback", ModResources.call("no.such.Type", "answer", "fallback"));
        ModResources.callOffThread(ModResourcesTest.class.getName(), "countDown");
        // Waits up to ten seconds for the other thread.
        assertTrue(CALLED.await(10, TimeUnit.SECONDS));
    }
}
