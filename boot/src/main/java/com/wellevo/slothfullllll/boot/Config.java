package com.wellevo.slothfullllll.boot;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

// Feature switches, all of them on by default. A missing key is written back as true, to disable a
// feature set its key to false.
final class Config {
	static final Path FILE = Path.of("config", "slothfullllll.properties");
	private static final List<String> KEYS = List.of(
		"module_graph", "mixin_config_lookup", "mixin_opcode_names",
		"nested_jar_cache", "forge_pack_listing",
		"kiwi", "toomanyplayers", "jitl", "iceandfire", "nuclearcraft", "prism");

	/**
	 * Loaded once, when the class is first used, so edits to the file only take effect on the next
	 * launch.
	 */
	private static final Properties VALUES = load();

	private Config() {}

	static boolean enabled(String key) {
		// Only "false", in any case and with surrounding spaces, turns a feature off. Any other
		// value, including an empty one, leaves it on.
		return !"false".equalsIgnoreCase(VALUES.getProperty(key, "true").trim());
	}

	private static Properties load() {
		Properties values = new Properties();
		try (Reader in = Files.newBufferedReader(FILE)) {
			values.load(in);
		} catch (IOException ignored) {
			// No readable file, every feature is on.
		}

		boolean missing = false;
		for (String key : KEYS) {
			if (!values.containsKey(key)) {
				values.setProperty(key, "true");
				missing = true;
			}
		}

		// The file is rewritten only when a key had to be added, so a complete file is never
		// rewritten.
		if (missing) {
			try {
				Files.createDirectories(FILE.getParent());
				try (Writer out = Files.newBufferedWriter(FILE)) {
					values.store(out, "Slothfullllll features. Set a key to false to turn that feature off.");
				}
			} catch (IOException e) {
				SlothfullllllService.LOGGER.warn("Could not write {}", FILE, e);
			}
		}

		return values;
	}
}
