package com.jalvivik.jnbproxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection summary of a field, as ClassInfo.classInfoDump writes it.
 */
final class FieldInfo {

    public String fieldName;
    // The field's type, in Class.getName() form.
    public String className;
    /**
     * The value of a static final field of primitive or String type, as a string; null for any
     * other field, for a null value, and when the value cannot be read.
     */
    public String value;
    public String[] modifiers;

    FieldInfo(Field field) {
        fieldName = field.getName();
        Class type = field.getType();
        className = type.getName();
        int mods = field.getModifiers();
        modifiers = ModifierInfo.translateModifiers(mods & Modifier.fieldModifiers());

        value = null;
        if (Modifier.isStatic(mods) && Modifier.isFinal(mods)
            && (type.isPrimitive() || type == String.class)) {
            try {
                // Reading a static field initializes its class.
                field.trySetAccessible();
                Object v = field.get(null);
                if (v != null) {
                    value = v.toString();
                }
            } catch (IllegalAccessException e) {
                // not readable from here: no value
            }
        }
    }
}
