package com.jalvivik.jnbproxy;

import java.lang.reflect.Modifier;

/**
 * Turns reflection modifier bits into the modifier keywords the .NET proxy tool reads.
 */
final class ModifierInfo {

    private ModifierInfo() {
    }

    /**
     * For example, Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL gives
     * { "public", "static", "final" }, and 0 gives an empty array. The bits are read as
     * java.lang.reflect.Modifier reads them, so callers pass only the bits that mean something
     * for their kind of member.
     */
    static String[] translateModifiers(int modifiers) {
        String s = Modifier.toString(modifiers);
        if (s.length() == 0) {
            return new String[0];
        }
        return s.split(" ");
    }
}
