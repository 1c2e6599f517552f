/*
 * Tracks classes whose methods are overridden, keyed by Java class name, in one static table whose
 * value is either an OverrideClass still being built or whatever OverrideClass.bakeAndLoad
 * returned once it is finished. Callers must call openOverrides first, then registerOverride for
 * each method, then closeOverrides. Registering or closing a name that was never opened, or whose
 * entry is already a Class, throws IllegalStateException. For each registered method, the checked
 * exception names are looked up by reflection on the named class and then up its superclass chain.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Method;
import java.util.Hashtable;

@SuppressWarnings("all")
final class OverridesInternal {

    private OverridesInternal() {
    }

    /**
     * Hashtable synchronizes each single get and put; a second openOverrides for the same name
     * replaces whatever entry was there, open or closed.
     */
    private static Hashtable overrideCache = new Hashtable();

    /**
     * True for any name that has been opened, whether its entry is still an OverrideClass or has
     * already been replaced by its baked result.
     */
    static boolean isOverrideClass(String javaClassName) {
        Object o = overrideCache.get(javaClassName);
        if (o == null) {
            return false;
        }
        return true;
    }

    public static void registerOverride(String javaClassName,
                                        String methodName,
                                        String[] argTypeNames,
                                        String returnTypeName,
                                        boolean isPublic) {

        Object o = overrideCache.get(javaClassName);
        if (o == null) {
            throw new IllegalStateException("Cannot add override method "
                                            + methodName
                                            + " on class "
                                            + javaClassName);

        }

        // A Class value means a closeOverrides call stored a finished class for this name, so no
        // more methods can be added.
        if (o instanceof Class) {
            throw new IllegalStateException("Cannot add override method "
                                            + methodName
                                            + " on class "
                                            + javaClassName);
        }

        OverrideClass oc = (OverrideClass)o;

        // The exception list is computed before the method is added, so the OverrideClass receives
        // the throws clause of the matching declared method.
        oc.addMethod(methodName,
                     argTypeNames,
                     returnTypeName,
                     isPublic,
                     getExceptions(javaClassName,
                                   methodName,
                                   argTypeNames));
    }

    /**
     * Resolves the class and each argument type by name; if any of them cannot be loaded, the
     * method is treated as declaring no exceptions and the registration still goes ahead.
     */
    private static String[] getExceptions(String className,
                                          String methodName,
                                          String[] argTypeNames) {
        try {
            Class clazz = ClassHelper.forName(className);
            Class[] argTypes = new Class[argTypeNames.length];
            for (int i = 0; i < argTypes.length; i++) {
                argTypes[i] = ClassHelper.forName(argTypeNames[i]);
            }
            return getExceptions(clazz, methodName, argTypes);
        } catch (java.lang.ClassNotFoundException cnfe) {
            return new String[0];
        }
    }

    /**
     * Looks only at methods declared directly on c, so for an inherited method the
     * NoSuchMethodException branch walks up one superclass at a time until it finds a match. A
     * null superclass, as for Object, yields an empty array, and interfaces are never searched.
     */
    private static String[] getExceptions(Class c,
                                          String methodName,
                                          Class[] argTypes) {
        try {
            Method m = c.getDeclaredMethod(methodName, argTypes);
            Class[] ex = m.getExceptionTypes();
            String[] exNames = new String[ex.length];
            for (int i = 0; i < ex.length; i++) {
                exNames[i] = ex[i].getName();
            }
            return exNames;
        } catch (NoSuchMethodException nsme) {
            Class parent = c.getSuperclass();
            if (parent == null) {
                return new String[0];
            }
            return getExceptions(parent, methodName, argTypes);
        }
    }

    /**
     * If the OverrideClass constructor throws ClassNotFoundException, nothing is put in the table.
     */
    public static void openOverrides(String javaClassName,
                                     String javaBaseClassName)
            throws ClassNotFoundException {
        overrideCache.put(javaClassName,
                          new OverrideClass(javaClassName, javaBaseClassName));
    }

    public static void closeOverrides(String javaClassName) {
        Object o = overrideCache.get(javaClassName);
        if (o == null) {
            throw new IllegalStateException("Cannot create and load class "
                                            + javaClassName);
        }
        if (o instanceof Class) {
            throw new IllegalStateException("Cannot create and load class "
                                            + javaClassName);
        }

        OverrideClass oc = (OverrideClass)o;

        // Replaces the in-progress entry with the baked result, so when bakeAndLoad returns a
        // Class, later registerOverride or closeOverrides calls for this name hit the Class check
        // and throw.
        overrideCache.put(javaClassName,
                          oc.bakeAndLoad());
    }

}
