/*
 * Checks two things about reading the config. The first read writes a file with every key on. In
 * an existing complete file, only a value of false, in any case and spacing, turns a key off, and
 * the file is left untouched.
 */
package com.wellevo.slothfullllll.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigTest {
    /** Config.enabled of a fresh copy of Config, which reads the file on first use, as at a new launch. */
    private static Method enabled() throws Exception {
        // A loader with a null parent and only the classes folder defines its own Config, so its
        // static state starts empty on every call.
        URL classes = Config.class.getProtectionDomain().getCodeSource().getLocation();
        Method enabled = new URLClassLoader(new URL[] {classes}, null).loadClass(Config.class.getName())
            .getDeclaredMethod("enabled", String.class);
        enabled.setAccessible(true);
        return enabled;
    }

    @Test
    void firstUseWritesEveryKeyOn() throws Exception {
        Files.deleteIfExists(Config.FILE);
        assertEquals(true, enabled().invoke(null, "module_graph"));
        Properties written = new Properties();
        try (Reader in = Files.newBufferedReader(Config.FILE)) {
            written.load(in);
        }
        // Eleven keys, all written as true.
        assertEquals(11, written.size());
        assertEquals(11, written.values().stream().filter("true"::equals).count());
    }

    @Test
    void onlyFalseTurnsAKeyOffAndACompleteFileStaysAsItIs() throws Exception {
        Files.deleteIfExists(Config.FILE);
        enabled().invoke(null, "module_graph");
        // Three edits: a padded mixed-case FaLsE, a value of no and an empty value; only the first
        // may switch its key off.
        String edited = Files.readString(Config.FILE)
            .replace("kiwi=true", "kiwi= FaLsE  ").replace("jitl=true", "jitl=no").replace("prism=true", "prism=");
        Files.writeString(Config.FILE, edited);
        Method enabled = enabled();
        assertEquals(false, enabled.invoke(null, "kiwi"));
        assertEquals(true, enabled.invoke(null, "jitl"));
        assertEquals(true, enabled.invoke(null, "prism"));
        // The edited file is complete, so reading it must not rewrite it, not even to normalise
        // the odd values.
        assertEquals(edited, Files.readString(Config.FILE));
    }
}
