package com.wellevo.slothfullllll.boot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

// Called from ZipFileSystem.<init> in place of Files.newByteChannel. A read-only channel over a path
// outside the default filesystem is served from a copy cached under .slothfullllll/nested, anything
// else, and any failure, falls back to Files.newByteChannel.
public final class NestedJarHook {
	/**
	 * Entries older than this are deleted by prepare() on the next launch.
	 */
	private static final long STALE_MILLIS = TimeUnit.DAYS.toMillis(14);
	private static final long TOUCH_MILLIS = TimeUnit.DAYS.toMillis(1);
	/**
	 * Computed once. Null disables the cache for the rest of the JVM's life.
	 */
	private static final Path DIR = prepare();

	private NestedJarHook() {
	}

	public static SeekableByteChannel channel(Path path, OpenOption[] options) throws IOException {
		// Paths on the default filesystem are already on disk. Any option other than READ goes
		// straight through, so writes reach the real file.
		if (DIR == null || path.getFileSystem() == FileSystems.getDefault() || !readOnly(options)) {
			return Files.newByteChannel(path, options);
		}

		try {
			long expected = Files.size(path);

			// The last segment is only a human readable suffix, the key decides the entry.
			Path fileName = path.getFileName();
			// For example "my mod.jar" becomes "my_mod.jar".
			String name = fileName == null ? "jar" : fileName.toString().replaceAll("[^A-Za-z0-9._-]", "_");
			Path cached = DIR.resolve(key(path, expected) + "-" + name);

			// Size is the only check on a hit, so a same-size entry under the same key is taken as
			// current.
			if (Files.isRegularFile(cached) && Files.size(cached) == expected) {
				// The mtime is refreshed at most once a day, so entries in use are not cleaned up.
				long now = System.currentTimeMillis();
				if (now - Files.getLastModifiedTime(cached).toMillis() > TOUCH_MILLIS) {
					Files.setLastModifiedTime(cached, FileTime.fromMillis(now));
				}
			} else {
				// The copy is built under a temporary name in the same directory, so a partial
				// file never appears under the entry name and the move stays on one filesystem.
				Path temp = Files.createTempFile(DIR, "nested", ".tmp");
				try {
					Files.copy(path, temp, StandardCopyOption.REPLACE_EXISTING);

					// A size mismatch means the jar changed during the copy, the copy is discarded.
					if (Files.size(temp) != expected) {
						return Files.newByteChannel(path, options);
					}

					try {
						Files.move(temp, cached, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						// An entry that is already in place and has the expected size is used as is.
						if (!Files.isRegularFile(cached) || Files.size(cached) != expected) {
							throw e;
						}
					}
				} finally {
					// After a successful move the temporary file is gone, so this only removes
					// leftovers.
					Files.deleteIfExists(temp);
				}
			}

			// The entry is opened read only, which matches the READ-only options accepted above.
			return FileChannel.open(cached, StandardOpenOption.READ);
		} catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
			// Any failure, including a missing SHA-1, falls back to the original behaviour.
			return Files.newByteChannel(path, options);
		}
	}

	// Cache key. When the outer jar is known, a SHA-1 over the path's location, size and mtime and
	// the outer jar's path, size and mtime, prefixed with "m". Otherwise a SHA-1 over the content.
	private static String key(Path path, long size) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");

		Path outer = outerFile(path);
		if (outer != null) {
			// "#<digits>!" and "%23<digits>!" are dropped, so "outer.jar%231!/a.jar" becomes
			// "outer.jar!/a.jar". Both forms then give the same key.
			String identity = path.toUri().toString().replaceAll("(%23|#)[0-9]+!", "!")
				+ "|" + size + "|" + Files.getLastModifiedTime(path).toMillis()
				+ "|" + outer.toAbsolutePath() + "|" + Files.size(outer)
				+ "|" + Files.getLastModifiedTime(outer).toMillis();
			digest.update(identity.getBytes(StandardCharsets.UTF_8));
			// The "m" prefix keeps metadata keys apart from content keys.
			return "m" + HexFormat.of().formatHex(digest.digest());
		}

		try (InputStream in = Files.newInputStream(path)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = in.read(buffer)) > 0; ) {
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	// The outer file named by the path's URI, up to the first '#' or '!', without a "file:" prefix.
	// Null when that is not an absolute path to a regular file.
	private static Path outerFile(Path path) {
		try {
			String location = path.toUri().getSchemeSpecificPart();
			int end = location.length();
			int hash = location.indexOf('#');
			int bang = location.indexOf('!');
			if (hash >= 0) end = Math.min(end, hash);
			if (bang >= 0) end = Math.min(end, bang);

			String file = location.substring(0, end);
			if (file.startsWith("file:")) file = file.substring("file:".length());
			// "/C:/..." becomes "C:/..."
			if (file.length() > 2 && file.charAt(0) == '/' && file.charAt(2) == ':') file = file.substring(1);

			Path outer = Path.of(file);
			// A relative or missing outer file sends key() to hash the full content instead.
			if (!outer.isAbsolute() || !Files.isRegularFile(outer)) return null;
			return outer;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// True when every option is READ.
	private static boolean readOnly(OpenOption[] options) {
		for (OpenOption option : options) {
			// An empty array counts as read only, since no option means reading.
			if (option != StandardOpenOption.READ) return false;
		}
		return true;
	}

	// Creates the cache directory and deletes entries that were not touched for two weeks. Null on
	// failure, which sends every call to Files.newByteChannel.
	private static Path prepare() {
		try {
			// Resolved against the working directory once, when the class is initialised.
			Path dir = Path.of(".slothfullllll", "nested").toAbsolutePath();
			Files.createDirectories(dir);

			long now = System.currentTimeMillis();
			try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
				for (Path file : files) {
					try {
						// The age comes from the mtime, which channel() refreshes at most once a
						// day for entries in use.
						if (now - Files.getLastModifiedTime(file).toMillis() > STALE_MILLIS) {
							Files.deleteIfExists(file);
						}
					} catch (IOException ignored) {
						// Left for the next launch.
					}
				}
			}
			return dir;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
