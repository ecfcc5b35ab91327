package com.wellevo.slothfullllll.boot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;

/**
 * Serves the mod part of Slothfullllll, which ships as a nested jar inside this jar. The nested jar is unpacked to a
 * plain file under the game directory, named after its checksum, and is only rewritten when that file is missing or
 * has the wrong size. Older unpacked copies in that directory are removed.
 */
public final class NestedModLocator extends AbstractJarFileModLocator {
    private static final String NESTED = "META-INF/jars/slothfullllll-mod.jar";

    @Override
    public Stream<Path> scanCandidates() {
        try {
            // Reads the nested jar as a path relative to the location this class was loaded from,
            // taking the whole jar into memory.
            Path self = Path.of(NestedModLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            byte[] bytes = Files.readAllBytes(self.resolve(NESTED));
            CRC32 crc = new CRC32();
            crc.update(bytes);
            Path dir = FMLPaths.GAMEDIR.get().resolve(".slothfullllll");
            // The checksum in the name gives a changed nested jar a new file. A checksum of 0x1f
            // gives "slothfullllll-mod-1f.jar", with no leading zeros.
            Path out = dir.resolve("slothfullllll-mod-" + Long.toHexString(crc.getValue()) + ".jar");
            // An existing file with this name and the right size is reused without checking its
            // contents.
            if (!Files.isRegularFile(out) || Files.size(out) != bytes.length) {
                Files.createDirectories(dir);
                Files.write(out, bytes);
            }
            try (Stream<Path> old = Files.list(dir)) {
                // Every other entry in the directory is deleted, whatever it is. Failed deletes
                // are ignored.
                old.filter(path -> !path.equals(out)).forEach(path -> path.toFile().delete());
            }
            return Stream.of(out);
        } catch (Exception e) {
            // Without the mod part the mixins stay off, but the game still starts
            SlothfullllllService.LOGGER.error("Could not unpack the Slothfullllll mod part, its mixins stay off", e);
            // No candidates, so the locator adds nothing.
            return Stream.empty();
        }
    }

    @Override
    public String name() {
        return "slothfullllll";
    }

    @Override
    public void initArguments(Map<String, ?> arguments) {}
}
