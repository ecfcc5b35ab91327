package com.wellevo.slothfullllll.boot;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Opcodes;

/**
 * Names of ASM opcodes, looked up from cached tables built once per starting field of org.objectweb.asm.Opcodes
 * instead of scanning the constants with reflection on every call.
 */
public final class OpcodeNamesHook {
    private static final Map<String, Map<Integer, String>> TABLES = new ConcurrentHashMap<>();

    private OpcodeNamesHook() {}

    /**
     * Tables are cached by start alone, so calls with the same start share one table whatever
     * their min.
     */
    public static String name(int opcode, String start, int min) {
        if (opcode >= min) {
            String name = TABLES.computeIfAbsent(start, OpcodeNamesHook::table).get(opcode);
            if (name != null) {
                return name;
            }
        }
        // Below min or unnamed, e.g. 300 gives "300" and -1 gives "UNKNOWN".
        return opcode >= 0 ? String.valueOf(opcode) : "UNKNOWN";
    }

    /** The field 'start' and every int constant declared after it; the first name found for a value wins. */
    private static Map<Integer, String> table(String start) {
        Map<Integer, String> names = new HashMap<>();
        boolean found = false;
        try {
            for (Field field : Opcodes.class.getDeclaredFields()) {
                if (found || field.getName().equals(start)) {
                    found = true;
                    if (field.getType() == int.class) {
                        // Several constants share a value, so the first in getDeclaredFields order
                        // keeps it.
                        names.putIfAbsent(field.getInt(null), field.getName());
                    }
                }
            }
        } catch (Exception ignored) {}
        return names;
    }
}
