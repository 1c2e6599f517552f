/*
 * Reaches the enum support of java.lang.Class and java.lang.Enum only through reflection, so this
 * class still loads and answers on a runtime that lacks enums. The static initializer looks up
 * each needed method once and leaves its field null when the lookup fails. The query methods then
 * turn reflection failures into a neutral result (false, null or an empty array) instead of
 * throwing. isEnum is the gate that the name queries pass first, and the cached Enum.name and
 * Enum.valueOf convert between constants and their names.
 */
package com.jalvivik.jnbcore.java50;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EnumInfo 
{
    /**
     * Cached reflective handles, filled once by the static block below; a null one means the
     * method was not found on this runtime.
     */
    private static Method m_isEnum = null;
    private static Method m_getEnumConstants = null;
    private static Method m_valueOf = null;
    private static Method m_name = null;

    /**
     * Shared zero-length arrays used to look up and invoke the no-argument methods.
     */
    private static final Object[] emptyParams = new Object[0];
    private static final Class[] emptyClassParams = new Class[0];
    /**
     * Parameter types of the static Enum.valueOf(Class, String).
     */
    private static final Class[] valueOfParams = { Class.class, String.class };

    /**
     * The java.lang.Enum class, or null when it cannot be loaded; getEnumClass returns it and
     * getEnumArray uses it as the component type.
     */
    private static Class enumClass = null;

    static {
        try {
            m_isEnum = Class.class.getMethod("isEnum", emptyClassParams);
        }
        catch (NoSuchMethodException e) {
            // not available, ignore
        }
        try {
            m_getEnumConstants = Class.class.getMethod("getEnumConstants", emptyClassParams);
        }
        catch (NoSuchMethodException e) {
            // not available, ignore
        }
        try {
            enumClass = Class.forName("java.lang.Enum");
        }
        catch (java.lang.ClassNotFoundException e1) {
            // not available, ignore
        }
        // Enum.valueOf and Enum.name are looked up only when java.lang.Enum itself was loaded.
        try {
            if (enumClass != null) {
                m_valueOf = enumClass.getMethod("valueOf", valueOfParams);
            }
        }
        catch (NoSuchMethodException e) {
            // not available, ignore
        }
        try {
            if (enumClass != null) {
                m_name = enumClass.getMethod("name", emptyClassParams);
            }
        }
        catch (NoSuchMethodException e) {
            // not available, ignore
        }
        
    }

    /**
     * Returned for every 'no names' outcome of getEnumNames, so callers get an empty array rather
     * than null.
     */
    private final static String[] emptyStrings = new String[0];

    private EnumInfo() { }

    // java.lang.Class.isEnum
    public static boolean isEnum(Class cls) {
        try {
            // Without Class.isEnum nothing counts as an enum, so getEnumNames, name and
            // getEnum(String, String) all give their empty results.
            if (m_isEnum == null) {
                return false;
            } 
            else {
                // The reflective call returns a boxed Boolean, which is unwrapped here.
                return ((Boolean) m_isEnum.invoke(cls, emptyParams)).booleanValue();
            }
        }
        catch (IllegalAccessException e) {
            return false;
        }
        catch (InvocationTargetException e) {
            return false;
        }
    }

    public static Class getEnumClass() {
        return enumClass;
    }

    public static String[] getEnumNames(Class cls) {
        if (!isEnum(cls)) {
            return emptyStrings;
        }
        try {
            if (m_getEnumConstants == null) {
                return emptyStrings;
            }
            // getEnumConstants returns the constants in declaration order, and each one is mapped
            // to its Enum.name, so an enum with RED, GREEN gives {"RED", "GREEN"}.
            Object[] enumerators = (Object[]) m_getEnumConstants.invoke(cls, emptyParams);
            if (enumerators == null) {
                return emptyStrings;
            }
            else {
                int enumCount = enumerators.length;
                String[] enumNames = new String[enumCount];
                for (int i = 0; i < enumCount; i++) {
                    enumNames[i] = (String) m_name.invoke(enumerators[i], emptyParams);
                }
                return enumNames;
            }
        }
        catch (IllegalAccessException e) {
            return emptyStrings;
        }
        catch (InvocationTargetException e) {
            return emptyStrings;
        }
    }

    public static String name(Object enumerator) {
        if (enumerator == null) {
            return null;
        }
        if (!isEnum(enumerator.getClass())) {
            return null;
        }
        try {
            return (String) m_name.invoke(enumerator, emptyParams);
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
    }

    public static Object getEnum(String className, String enumString) {
        Class cls = null;

        try {
            // Tries the current thread's context class loader first, without initializing the
            // class. A class found there that is not an enum gives null at once; only a
            // ClassNotFoundException falls through to the system class loader.
            cls = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            if (!isEnum(cls)) {
                return null;
            }
            return getEnum(cls, enumString);
        }
        catch (java.lang.ClassNotFoundException e) {
            // try other classloader
        }

        try {
            cls = Class.forName(className, false, ClassLoader.getSystemClassLoader());
            if (!isEnum(cls)) {
                return null;
            }
            return getEnum(cls, enumString);
        }
        catch (java.lang.ClassNotFoundException e) {
            return null;
        }
    }

    public static Object getEnum(Class cls, String enumString) {
        try {
            // Enum.valueOf is static, so the receiver is null. An unknown constant name makes
            // valueOf throw, which arrives as an InvocationTargetException and becomes null.
            return m_valueOf.invoke(null, cls, enumString);
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Builds a java.lang.Enum array with size null slots, or returns null when Enum is
     * unavailable.
     */
    public static Object getEnumArray(int size) {
        if (enumClass != null) {
            return Array.newInstance(enumClass, size);
        } else {
            return null;
        }
    }


    /**
     * Prints a pass or fail line for each of two checks run against Object.class.
     */
    public static void main(String[] args) {
        // test isEnum
        if (isEnum(Object.class)) {
            System.out.println("failed test 1");
        }
        else {
            System.out.println("passed test 1");
        }

        // test getEnumNames
        if (getEnumNames(Object.class) == null) {
            System.out.println("passed test 3");
        }
        else {
            System.out.println("failed test 3");
        }
    }
}
