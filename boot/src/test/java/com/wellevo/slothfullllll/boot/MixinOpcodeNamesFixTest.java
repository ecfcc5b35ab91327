/*
 * Checks three things about the opcode-name fix. Every name Bytecode.getOpcodeName gives from -2
 * to 300 is unchanged, the TABLES map of SlothfullllllOpcodeNames is filled, and patch returns
 * null for a class it does not target.
 */
package com.wellevo.slothfullllll.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.util.Bytecode;

class MixinOpcodeNamesFixTest {
    /** Mixin's names for the opcodes, below its minimum of 1 and negative ones among them. */
    private static List<String> names() {
        return IntStream.rangeClosed(-2, 300).mapToObj(Bytecode::getOpcodeName).toList();
    }

    @Test
    void opcodeNamesAnswerThroughTheHookUnchanged() throws Throwable {
        List<String> before = names();
        MixinOpcodeNamesFix.apply();
        assertEquals(before, names());
        // Looked up through Bytecode's own loader, so the check sees the copy of the class Mixin
        // uses.
        Field tables = Class.forName("org.spongepowered.asm.util.SlothfullllllOpcodeNames", false, Bytecode.class.getClassLoader())
            .getDeclaredField("TABLES");
        tables.setAccessible(true);
        assertFalse(((Map<?, ?>) tables.get(null)).isEmpty());
        assertNull(MixinOpcodeNamesFix.patch(Object.class.getResourceAsStream("Object.class").readAllBytes()));
    }
}
