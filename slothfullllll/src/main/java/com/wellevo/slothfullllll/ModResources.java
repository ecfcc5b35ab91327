/*
 * Opens resource streams from a mod's own file, located through Forge's loading mod list, and
 * falls back to a class loader when no mod file is known. rememberKiwiMod stores a mod info for
 * the current thread, and the next openKiwi on that thread consumes it once. call invokes a public
 * no-argument static method by reflection and returns a fallback on any failure; callOffThread
 * runs it asynchronously.
 */
package com.wellevo.slothfullllll;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.slf4j.Logger;

public final class ModResources {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-thread, so a mod remembered on one thread never affects openKiwi on another.
     */
    private static final ThreadLocal<IModInfo> KIWI_MOD = new ThreadLocal<>();

    private ModResources() {}

    public static InputStream open(String modId, String name, ClassLoader fallback) {
        ModFileInfo file = LoadingModList.get().getModFileById(modId);
        // An unknown mod id uses the fallback loader; a known mod may still yield null when the
        // resource is absent.
        return file == null ? fallback.getResourceAsStream(name) : open(file.getFile(), name);
    }

    public static void rememberKiwiMod(Object mod) {
        // Any other object, null included, clears the slot so a later openKiwi cannot reuse an
        // earlier mod.
        if (mod instanceof IModInfo info) KIWI_MOD.set(info);
        else KIWI_MOD.remove();
    }

    public static InputStream openKiwi(ClassLoader fallback, String name) {
        IModInfo mod = KIWI_MOD.get();
        // Cleared before opening, so the remembered mod serves exactly one lookup even if opening
        // fails.
        KIWI_MOD.remove();
        return mod == null ? fallback.getResourceAsStream(name) : open(mod.getOwningFile().getFile(), name);
    }

    public static Object call(String owner, String method, Object fallback) {
        try {
            return Class.forName(owner, true, ModResources.class.getClassLoader())
                    .getMethod(method).invoke(null);
        } catch (Throwable t) {
            LOGGER.debug("{}#{} failed, using {}", owner, method, fallback, t);
            return fallback;
        }
    }

    public static void callOffThread(String owner, String method) {
        // Runs on the common pool with a null fallback, and its result is discarded.
        CompletableFuture.runAsync(() -> call(owner, method, null));
    }

    private static InputStream open(IModFile file, String name) {
        try {
            // findResource takes a path relative to the mod file root, so "/a/b.json" becomes
            // "a/b.json".
            return Files.newInputStream(file.findResource(name.startsWith("/") ? name.substring(1) : name));
        } catch (Exception e) {
            return null;
        }
    }
}
