/*
 * Each public static method forwards a reflective call or field access to a class named Dispatcher
 * in the package of the member's declaring class. It loads that class by name and looks up the
 * public method with the same name, using the parameter types stored in signatureMap. It then
 * calls that method statically with the member, the target and any value, and unboxes the result
 * for primitive getters. The Dispatcher class and method are looked up again on every call;
 * nothing is cached.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Forwards reflective method invocations and field accesses to the
 * Dispatcher class in the package of the member's declaring class. The
 * Dispatcher methods are looked up and invoked reflectively.
 * 
 * This is strictly internal bytecode override stuff. Override writers shouldn't touch it.
 */
public final class SurrogateDispatcher {

    /**
     * Keys are Dispatcher method names and values are the parameter types passed to getMethod; a
     * name with no entry yields null, which getMethod treats as a search for a no-argument method.
     */
    private static Hashtable signatureMap = new Hashtable();

    static { 
        try { 
            // "[Ljava.lang.Object;" is the JVM name of Object[], so invoke is looked up as
            // (Method, Object, Object[]); if this lookup failed, no "invoke" entry would exist.
            signatureMap.put("invoke", new Class[] { Method.class, Object.class, Class.forName("[Ljava.lang.Object;") });
        } catch (java.lang.ClassNotFoundException cnfe) { 
            // should never happen
        }

        // Getters take (Field, Object); each setter adds the value as the primitive class such as
        // Integer.TYPE, so the Dispatcher must declare a primitive parameter, not the boxed type.
        signatureMap.put("getIntField", new Class[] { Field.class, Object.class });
        signatureMap.put("setIntField", new Class[] { Field.class, Object.class, Integer.TYPE });
        signatureMap.put("getShortField", new Class[] { Field.class, Object.class });
        signatureMap.put("setShortField", new Class[] { Field.class, Object.class, Short.TYPE });
        signatureMap.put("getLongField", new Class[] { Field.class, Object.class });
        signatureMap.put("setLongField", new Class[] { Field.class, Object.class, Long.TYPE });
        signatureMap.put("getFloatField", new Class[] { Field.class, Object.class });
        signatureMap.put("setFloatField", new Class[] { Field.class, Object.class, Float.TYPE });
        signatureMap.put("getDoubleField", new Class[] { Field.class, Object.class });
        signatureMap.put("setDoubleField", new Class[] { Field.class, Object.class, Double.TYPE });
        signatureMap.put("getCharField", new Class[] { Field.class, Object.class });
        signatureMap.put("setCharField", new Class[] { Field.class, Object.class, Character.TYPE });
        signatureMap.put("getByteField", new Class[] { Field.class, Object.class });
        signatureMap.put("setByteField", new Class[] { Field.class, Object.class, Byte.TYPE });
        signatureMap.put("getBooleanField", new Class[] { Field.class, Object.class });
        signatureMap.put("setBooleanField", new Class[] { Field.class, Object.class, Boolean.TYPE });
        signatureMap.put("getField", new Class[] { Field.class, Object.class });
        signatureMap.put("setField", new Class[] { Field.class, Object.class, Object.class });
    }


    public static Object invoke(Method method, Object target, Object[] args)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(method, "invoke");
        // The args array is one element of the outer array, so it reaches the Dispatcher as a
        // single Object[] parameter instead of being spread; the null receiver needs a static
        // Dispatcher method, and an exception it throws arrives wrapped in
        // InvocationTargetException.
        return dispatcherMethod.invoke(null, new Object[] { method, target, args });
    }

    public static int getIntField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getIntField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        // The Dispatcher must return an Integer; null gives a NullPointerException and any other
        // type a ClassCastException.
        return ((Integer) result).intValue();
    }

    public static void setIntField(Field field, Object target, int value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setIntField");
        // The int is boxed so Method.invoke can unwrap it into the int parameter matching
        // Integer.TYPE.
        dispatcherMethod.invoke(null, new Object[] { field, target, new Integer(value) });
    }

    public static short getShortField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getShortField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Short) result).shortValue();
    }

    public static void setShortField(Field field, Object target, short value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setShortField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Short(value) });
    }

    public static long getLongField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getLongField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Long) result).longValue();
    }

    public static void setLongField(Field field, Object target, long value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setLongField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Long(value) });
    }

    public static float getFloatField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getFloatField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Float) result).floatValue();
    }

    public static void setFloatField(Field field, Object target, float value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setFloatField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Float(value) });
    }

    public static double getDoubleField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getDoubleField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Double) result).doubleValue();
    }

    public static void setDoubleField(Field field, Object target, double value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setDoubleField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Double(value) });
    }

    public static char getCharField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getCharField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Character) result).charValue();
    }

    public static void setCharField(Field field, Object target, char value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setCharField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Character(value) });
    }

    public static byte getByteField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getByteField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Byte) result).byteValue();
    }

    public static void setByteField(Field field, Object target, byte value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setByteField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Byte(value) });
    }

    public static boolean getBooleanField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getBooleanField");
        Object result = dispatcherMethod.invoke(null, new Object[] { field, target });
        return ((Boolean) result).booleanValue();
    }

    public static void setBooleanField(Field field, Object target, boolean value)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setBooleanField");
        dispatcherMethod.invoke(null, new Object[] { field, target, new Boolean(value) });
    }

    public static Object getField(Field field, Object target)
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "getField");
        // The Dispatcher's result is returned as is, with no unboxing.
        return dispatcherMethod.invoke(null, new Object[] { field, target });
    }

    public static void setField(Field field, Object target, Object value) 
        throws Exception {
        Method dispatcherMethod = getDispatcherMethod(field, "setField");
        dispatcherMethod.invoke(null, new Object[] { field, target, value });
    }

    private static Class getDispatcherClass(Class c) 
        throws Exception {
        // E.g. a field declared in com.example.Foo leads to com.example.Dispatcher.
        String packageName = c.getPackage().getName();
        // Class.forName with one argument resolves the name through the class loader that loaded
        // SurrogateDispatcher.
        return Class.forName(packageName + ".Dispatcher");
    }

    private static Method getDispatcherMethod(Field field, String methodName) 
        throws Exception {
        return getDispatcherMethod(field.getDeclaringClass(), methodName);
    }
    
    private static Method getDispatcherMethod(Method method, String methodName) 
        throws Exception {
        return getDispatcherMethod(method.getDeclaringClass(), methodName);
    }
    
    private static Method getDispatcherMethod(Class c, String methodName) 
        throws Exception {
        Class dispatcherClass = getDispatcherClass(c);
        // getMethod finds only public methods, inherited ones included; a missing Dispatcher
        // method throws NoSuchMethodException to the caller.
        return dispatcherClass.getMethod(methodName, (Class[]) signatureMap.get(methodName));
    }
}
