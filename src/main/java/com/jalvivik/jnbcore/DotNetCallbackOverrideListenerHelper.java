package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Helps the callback listeners convert signatures and arguments to and from
 * their .NET equivalents
 */
final class DotNetCallbackOverrideListenerHelper {
    /**
     * Names are compared with Class.getName() of each parameter type.
     */
    private static HashSet wrappableClasses = new HashSet();
    private static Hashtable primitiveTypeNameMap;
    private static Hashtable primitiveTypeMap;
    private static Hashtable signatureMap;
    private static Hashtable extendedSignatureMap;
    private static Hashtable typeMap;

    static {
        // It would be nice to have a way to find out which classes
        // might actually take Strings or Arrays as parameters. For now,
        // we build a set of .NET classes that are likely to be parameters
        // to .NET methods.
        wrappableClasses.add("System.Object");
        wrappableClasses.add("System.ICloneable");
        wrappableClasses.add("System.Collections.IList");
        wrappableClasses.add("System.Collections.Generic.IList__1");
        wrappableClasses.add("System.Collections.ICollection");
        wrappableClasses.add("System.Collections.Generic.ICollection__1");
        wrappableClasses.add("System.Collections.IEnumerable");
        wrappableClasses.add("System.Collections.Generic.IEnumerable__1");
        wrappableClasses.add("System.IComparable");
        wrappableClasses.add("System.IComparable__1");
        wrappableClasses.add("System.IEquatable__1");
        wrappableClasses.add("System.IFormattable");
        wrappableClasses.add("System.IConvertible");

        primitiveTypeNameMap = new Hashtable();
        primitiveTypeMap = new Hashtable();

        // Maps a Java wrapper class name to its .NET boxed class name. Byte maps to SByte because
        // both are signed 8-bit types.
        primitiveTypeNameMap.put("java.lang.Short", "System.BoxedShort");
        primitiveTypeNameMap.put("java.lang.Integer", "System.BoxedInt");
        primitiveTypeNameMap.put("java.lang.Long", "System.BoxedLong");
        primitiveTypeNameMap.put("java.lang.Float", "System.BoxedFloat");
        primitiveTypeNameMap.put("java.lang.Double", "System.BoxedDouble");
        primitiveTypeNameMap.put("java.lang.Byte", "System.BoxedSByte");
        primitiveTypeNameMap.put("java.lang.Character", "System.BoxedChar");
        primitiveTypeNameMap.put("java.lang.Boolean", "System.BoxedBoolean");

        primitiveTypeMap.put("short", short.class);
        primitiveTypeMap.put("int", int.class);
        primitiveTypeMap.put("long", long.class);
        primitiveTypeMap.put("float", float.class);
        primitiveTypeMap.put("double", double.class);
        primitiveTypeMap.put("byte", byte.class);
        primitiveTypeMap.put("char", char.class);
        primitiveTypeMap.put("boolean", boolean.class);

        signatureMap = new Hashtable();
        extendedSignatureMap = new Hashtable();
        typeMap = new Hashtable();

        // Maps a .NET scalar or String name to a Java class name, for use outside arrays.
        signatureMap.put("System.Int32", "java.lang.Integer");
        signatureMap.put("System.Int64", "java.lang.Long");
        signatureMap.put("System.Int16", "java.lang.Short");
        signatureMap.put("System.Single", "java.lang.Float");
        signatureMap.put("System.Double", "java.lang.Double");
        signatureMap.put("System.SByte", "java.lang.Byte");
        signatureMap.put("System.Char", "java.lang.Character");
        signatureMap.put("System.Boolean", "java.lang.Boolean");
        signatureMap.put("System.String", "java.lang.String");

        // Maps a .NET name to a JVM descriptor letter or "L...;" form. This is used only for array
        // element types.
        extendedSignatureMap.put("System.Int32", "I");
        extendedSignatureMap.put("System.Int64", "J");
        extendedSignatureMap.put("System.Int16", "S");
        extendedSignatureMap.put("System.Single", "F");
        extendedSignatureMap.put("System.Double", "D");
        extendedSignatureMap.put("System.SByte", "B");
        extendedSignatureMap.put("System.Char", "C");
        extendedSignatureMap.put("System.Boolean", "Z");
        extendedSignatureMap.put("System.String", "Ljava.lang.String;");

        // Checked first by convertSignature, so these names never reach the class registry. Note
        // that System.Int32 becomes int, not Integer.
        typeMap.put("System.Int32", int.class);
        typeMap.put("System.Int64", long.class);
        typeMap.put("System.Int16", short.class);
        typeMap.put("System.Single", float.class);
        typeMap.put("System.Double", double.class);
        typeMap.put("System.SByte", byte.class);
        typeMap.put("System.Char", char.class);
        typeMap.put("System.Boolean", boolean.class);
        typeMap.put("System.String", String.class);

    }

    /**
     * Traverse the list of method arguments and wrap Strings, arrays, enums
     * and boxable values as .NET objects wherever the corresponding parameter
     * type is one of the wrappable .NET classes.
     */

    static void wrapStringsAndArrays(Object[] theArgs, Class[] sigClasses) {
        // Changes the array in place. sigClasses must be at least as long as theArgs, and null
        // arguments are skipped. The check order is String, then array, then enum, then boxable.
        for (int i = 0; i < theArgs.length; i++) {
            if (theArgs[i] == null) continue;
            if (!wrappableClasses.contains(sigClasses[i].getName())) continue;
            if (theArgs[i].getClass() == String.class)
                theArgs[i] = DotNetWrapperFactory.makeDotNetString((String) theArgs[i]);
            else if (theArgs[i].getClass().isArray())
                theArgs[i] = DotNetWrapperFactory.makeDotNetArray(theArgs[i]);
            else if (EnumInfo.isEnum(theArgs[i].getClass()))
                theArgs[i] = DotNetWrapperFactory.makeDotNetEnum(theArgs[i]);
            else if (BoxedValueFactory.isBoxable(theArgs[i]))
                theArgs[i] = BoxedValueFactory.box(theArgs[i]);
        }
        // leave everything else alone at this point
    }

    /**
     * Only a declared return type named System.Object gets its DotNetWrapper unwrapped. Every
     * other result is returned as is.
     */
    static Object unwrapStringsAndArrays(Object returnedObj, Class returnClass) {
        if (returnClass.getName().equals("System.Object") &&
                (returnedObj instanceof DotNetWrapper))
            returnedObj = ((DotNetWrapper) returnedObj).getWrappedValue();
        return returnedObj;
    }


    static Object[] unwrapPrimitives(Object[] theArgs, Class[] sigClasses) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null argument list becomes an empty array, so parameterless callbacks can be invoked.
        if (theArgs == null)
            return new Object[0];

        // Results go into a new array, and the caller's array is left unchanged.
        Object[] newArgs = new Object[theArgs.length];
        for (int i = 0; i < sigClasses.length; i++) {
            newArgs[i] = unwrapOneArgument(theArgs[i], sigClasses[i]);
        }

        return newArgs;
    }

    static Object unwrapOneArgument(Object oneArg, Class sigClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object returnVal = null;
        // Null stays null even for a primitive parameter. Method.invoke then throws
        // IllegalArgumentException, which invoke reports.
        if (oneArg == null) return null;

        // For a reference parameter, a DotNetWrapper is replaced by its wrapped Java value.
        if (!sigClass.isPrimitive())
            if (oneArg instanceof DotNetWrapper)
                returnVal = ((DotNetWrapper) oneArg).getWrappedValue();
            else
                returnVal = oneArg;

        else {
            String signame = sigClass.getName();
            Class innerType = (Class) primitiveTypeMap.get(signame);

            // four cases:
            // 1. the object is a primitive, and sigClass is a primitive
            if (innerType != null) {
                if (innerType == Character.TYPE) {
                    if (oneArg instanceof Character)
                        returnVal = oneArg;
                    else {
                        char c = (char) ((Short) oneArg).shortValue();
                        returnVal = new Character(c);
                    }
                } else if (BoxedValueFactory.isBoxedValue(oneArg))
                    returnVal = BoxedValueFactory.unbox(oneArg);
                else
                    returnVal = oneArg;
            }
            // 2. the object is a Java boxed primitive, and sigClass is a primitive
            // 3. the object is a Java .NET primitive, and sigClass is a primitive
            // 4. the object is a Java boxed .NET primitive, and sigClass is a primitive
            else {
                // we don't have any overloaded methods that take primitives to resolve ambiguity at this point
                if (oneArg instanceof DotNetWrapper) {
                    returnVal = ((DotNetWrapper) oneArg).getWrappedValue();
                } else {
                    String boxedClassName = (String) primitiveTypeNameMap.get(signame);
                    Class boxedClass = DotNetClassRegistry.getClass(boxedClassName);
                    Method unboxMethod = boxedClass.getMethod("unboxToJava");
                    try {
                        returnVal = unboxMethod.invoke(oneArg);
                    } catch (java.lang.IllegalArgumentException illegalArgEx) {
                        // The message lists the expected parameter types of the unbox method,
                        // since the failure came from that reflective call.
                        String params = illegalArgEx.getMessage() + "\n";
                        params += "expected parameters: ";
                        Class[] pList = unboxMethod.getParameterTypes();
                        for (int i = 0; i < pList.length; i++) {
                            params += " " + pList[i];
                        }
                        params += "\n received arguments: <empty>";
                        throw (new IllegalArgumentException(params));
                    }
                }
            }
        }

        return returnVal;
    }

    /**
     * convertSignature is passed a String containing the types of the parameter list
     * for a method. These types come to us as native .NET types, except for user defined
     * types which come as JalviVik facades. Here, we change them so that we can use
     * the Java Reflection API to look them up.
     */

    static Class[] convertSignature(String[] methodSig) {
        // Returns one Class per entry, in the same order as methodSig.
        int count = methodSig.length;
        Class[] classSig = new Class[count];

        for (int i = 0; i < count; i++) {
            Class primArg = (Class) typeMap.get(methodSig[i]);
            if (primArg != null)
                classSig[i] = primArg;
            else {
                classSig[i] = DotNetClassRegistry.getClass(convertOneSignature(methodSig[i]));
            }
        }
        return classSig;
    }

    static String convertOneSignature(String arg) {
        return convertOneSignature(arg, signatureMap);
    }

    static String convertOneSignature(String arg, Hashtable sigMap) {
        // A direct map hit wins over any array parsing.
        String returnName = (String) sigMap.get(arg);
        if (returnName != null) {
            return returnName;
        }

        // "T[]" loses one "[]", recurses on the element with the extended map, and gains one
        // leading "[".
        if (arg.endsWith("[]"))
            return "[" + convertOneSignature(DotNetArgTypeConverter.convertNested(arg.substring(0, arg.length() - 2)), extendedSignatureMap);

        // A multi-dimensional "T[,]" is rewritten to "T[]" before convertNested and the recursion,
        // adding one "[" per comma removed.
        if (arg.endsWith(",]"))
            return "[" + convertOneSignature(DotNetArgTypeConverter.convertNested(arg.substring(0, arg.length() - 2) + "]"), extendedSignatureMap);

        // otherwise, when converting with the extended signature map, we return
        // the name in Java's class descriptor form.
        // else, it's just a name, so we return the name
        if (sigMap == extendedSignatureMap)
            return "L" + arg + ";";
        else
            return arg;
    }

}
