/*
 * Builds a jar holding another jar, then constructs SlothfullllllService and opens the inner jar
 * through a zip filesystem. It checks that the inner jar's content reads back and that exactly one
 * byte-identical copy of it was written to the nested cache.
 */
package com.wellevo.slothfullllll.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NestedJarFixTest {
    @Test
    void aJarInsideAJarIsReadFromItsCopyOnDisk(@TempDir Path temp) throws Exception {
        Files.deleteIfExists(Config.FILE);
        // Relative to the working directory, and emptied first so that the count below sees only
        // this run's copies.
        Path cache = Path.of(".slothfullllll", "nested");
        if (Files.isDirectory(cache)) {
            try (Stream<Path> old = Files.list(cache)) {
                for (Path file : old.toList()) Files.delete(file);
            }
        }
        Path inner = temp.resolve("inner.jar");
        Path outer = temp.resolve("outer.jar");
        try (FileSystem jar = FileSystems.newFileSystem(inner, Map.of("create", "true"))) {
            Files.writeString(jar.getPath("entry.txt"), "nested");
        }
        try (FileSystem jar = FileSystems.newFileSystem(outer, Map.of("create", "true"))) {
            Files.copy(inner, jar.getPath("inner.jar"));
        }

        // Constructing the service is the only step between building the jars and reading them, so
        // whatever writes the copy is set up here.
        new SlothfullllllService();
        try (FileSystem jar = FileSystems.newFileSystem(outer); FileSystem nested = FileSystems.newFileSystem(jar.getPath("inner.jar"))) {
            assertEquals("nested", Files.readString(nested.getPath("entry.txt")));
        }
        // Only the jar that lies inside the other has a copy; the two on the default filesystem have none.
        List<Path> copies;
        try (Stream<Path> files = Files.list(cache)) {
            copies = files.toList();
        }
        // The two jars on the default filesystem get no copy, so one file means only the nested
        // jar was copied.
        assertEquals(1, copies.size());
        assertTrue(copies.get(0).getFileName().toString().endsWith("-inner.jar"));
        // Files.mismatch gives -1 only when both files have the same bytes.
        assertEquals(-1, Files.mismatch(inner, copies.get(0)));
        assertNull(NestedJarFix.patch(Object.class.getResourceAsStream("Object.class").readAllBytes()));
    }
}
