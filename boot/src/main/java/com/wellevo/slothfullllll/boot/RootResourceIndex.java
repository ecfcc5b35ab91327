package com.wellevo.slothfullllll.boot;

import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An index of the top level .json files in the roots of a module class loader, mapping each file name to the jars
 * that hold it, so such a resource is looked up only in those jars before falling back to the loader's fallback.
 */
final class RootResourceIndex {
    private static final String LOADER_CLASS = "cpw.mods.cl.ModuleClassLoader";
    private static long rootsOffset = -1;
    private static long fallbackOffset = -1;
    private static long jarOffset = -1;
    private final Map<String, List<SecureJar.ModuleDataProvider>> owners;
    private final ClassLoader fallback;

    private RootResourceIndex(Map<String, List<SecureJar.ModuleDataProvider>> owners, ClassLoader fallback) {
        this.owners = owners;
        this.fallback = fallback;
    }

    /** The index of a module class loader, null if the loader is not one or indexing fails. */
    static RootResourceIndex build(ClassLoader loader) {
        try {
            Class<?> type = loader.getClass();
            // Walks up the superclasses so that subclasses of the module loader are indexed too.
            while (type != null && !LOADER_CLASS.equals(type.getName())) {
                type = type.getSuperclass();
            }
            if (type == null) {
                return null;
            }
            // Offsets are looked up on the first success and reused for every later loader.
            if (rootsOffset < 0) {
                rootsOffset = Unsafes.offset(type, "resolvedRoots");
                fallbackOffset = Unsafes.offset(type, "fallbackClassLoader");
            }
            Map<?, ?> roots = (Map<?, ?>) Unsafes.UNSAFE.getObject(loader, rootsOffset);
            ClassLoader fallback = (ClassLoader) Unsafes.UNSAFE.getObject(loader, fallbackOffset);
            Map<String, List<SecureJar.ModuleDataProvider>> owners = new HashMap<>();
            for (Object reference : roots.values()) {
                if (jarOffset < 0) {
                    // Taken from the first reference's class and reused for all references.
                    jarOffset = Unsafes.offset(reference.getClass(), "jar");
                }
                SecureJar.ModuleDataProvider jar = (SecureJar.ModuleDataProvider) Unsafes.UNSAFE.getObject(reference, jarOffset);
                Path root = Paths.get(jar.uri());
                // Only direct children of each root are listed. Names with a directory part are
                // never indexed and go straight to the fallback.
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
                    for (Path entry : entries) {
                        Path fileName = entry.getFileName();
                        if (fileName == null) {
                            continue;
                        }
                        String name = fileName.toString();
                        if (name.endsWith(".json")) {
                            // A name held by several jars keeps the jars in the iteration order of
                            // the roots map.
                            owners.computeIfAbsent(name, k -> new ArrayList<>(1)).add(jar);
                        }
                    }
                }
            }
            return new RootResourceIndex(owners, fallback);
        } catch (Throwable t) {
            // The normal lookup still works without the index
            SlothfullllllService.LOGGER.warn("Slothfullllll could not index {}, using the normal lookup", loader, t);
            // Any failure discards the whole index, including one unreadable root.
            return null;
        }
    }

    /** The url of the resource from the indexed jars, otherwise whatever the fallback loader finds. */
    URL find(String name) {
        // A name is also sent to the fallback when no indexed jar yields a URL for it.
        List<SecureJar.ModuleDataProvider> jars = owners.get(name);
        if (jars != null) {
            for (SecureJar.ModuleDataProvider jar : jars) {
                Optional<URI> uri = jar.findFile(name);
                if (uri.isPresent()) {
                    try {
                        return uri.get().toURL();
                    } catch (IOException ignored) {
                        // Fall back to the lookup below
                    }
                }
            }
        }
        return fallback.getResource(name);
    }
}
