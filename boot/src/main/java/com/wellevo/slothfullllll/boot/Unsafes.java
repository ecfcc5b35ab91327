/*
 * Holds one sun.misc.Unsafe instance, fetched reflectively when the class initializes, and two
 * helpers that turn a declared field name into an instance offset or a static field's value.
 */
package com.wellevo.slothfullllll.boot;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The Unsafe instance, and the field access the fixes build on it.
 */
final class Unsafes {
    static final Unsafe UNSAFE = unsafe();

    private Unsafes() {}

    /** The offset of a field declared by the type, for the instance accessors of UNSAFE. */
    static long offset(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared by type itself are found; an inherited one throws
        // NoSuchFieldException.
        return UNSAFE.objectFieldOffset(type.getDeclaredField(name));
    }

    /** The value of a static field declared by the type, a private one too. */
    static Object getStatic(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Reading through the static base and offset needs no setAccessible, even for a private
        // field.
        return UNSAFE.getObject(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
    }

    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            // A failure here leaves the class unusable; later uses see NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
}
