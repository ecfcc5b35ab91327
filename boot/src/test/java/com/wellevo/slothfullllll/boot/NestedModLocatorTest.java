/*
 * Checks how NestedModLocator unpacks META-INF/jars/slothfullllll-mod.jar from its own code source
 * into .slothfullllll under the working directory. The copy is named by the CRC32 of its bytes,
 * and older files are deleted. An existing copy of the right size is kept, and nothing is offered
 * when the nested jar is absent.
 */
package com.wellevo.slothfullllll.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class NestedModLocatorTest {
    private static final Path GAME = Path.of("").toAbsolutePath();

    private static Path nestedJar() throws Exception {
        return Path.of(NestedModLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolve("META-INF/jars/slothfullllll-mod.jar");
    }

    @Test
    void unpacksTheNestedJarOnceAndRemovesOtherFiles() throws Exception {
        Path dir = Files.createDirectories(GAME.resolve(".slothfullllll"));
        Path old = Files.writeString(dir.resolve("slothfullllll-mod-0.jar"), "old");
        byte[] nested = Files.readAllBytes(nestedJar());
        CRC32 crc = new CRC32();
        crc.update(nested);
        // Long.toHexString gives lowercase hex without leading zeros, so a CRC of 0x00ab12cd names
        // the file slothfullllll-mod-ab12cd.jar.
        Path expected = dir.resolve("slothfullllll-mod-" + Long.toHexString(crc.getValue()) + ".jar");
        Files.deleteIfExists(expected);

        Path out = new NestedModLocator().scanCandidates().findFirst().orElseThrow();
        assertEquals(expected, out);
        assertArrayEquals(nested, Files.readAllBytes(out));
        assertFalse(Files.exists(old));
        // A file of the right size is taken as it is.
        byte[] sameSize = new byte[nested.length];
        Files.write(out, sameSize);
        assertEquals(out, new NestedModLocator().scanCandidates().findFirst().orElseThrow());
        assertArrayEquals(sameSize, Files.readAllBytes(out));
    }

    @Test
    void offersNothingWithoutANestedJar() throws Exception {
        Path nested = nestedJar();
        // Moved back in finally, so a failed assertion does not leave later tests without the
        // nested jar.
        Path aside = Files.move(nested, nested.resolveSibling("aside.jar"));
        try {
            assertEquals(0, new NestedModLocator().scanCandidates().count());
        } finally {
            Files.move(aside, nested);
        }
    }
}
