package com.jalvivik.jnbproxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

/**
 * Reflection summary of a method, as ClassInfo.classInfoDump writes it. Type names are in
 * Class.getName() form, for example "int", "java.lang.String" and "[I".
 */
final class MethodInfo {

    public String methodName;
    public String returnClass;
    public boolean isVarArgs;
    public String[] paramClasses;
    // Only method modifiers: the varargs and bridge bits are not read as transient and volatile.
    public String[] modifiers;
    // Names from the class file, or arg0, arg1, ... when it was compiled without them.
    public String[] paramNames;

    MethodInfo(Method method) {
        methodName = method.getName();
        returnClass = method.getReturnType().getName();
        isVarArgs = method.isVarArgs();
        modifiers = ModifierInfo.translateModifiers(method.getModifiers() & Modifier.methodModifiers());
        paramClasses = typeNames(method.getParameterTypes());
        paramNames = parameterNames(method.getParameters());
    }

    static String[] typeNames(Class[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = types[i].getName();
        return names;
    }

    static String[] parameterNames(Parameter[] params) {
        String[] names = new String[params.length];
        for (int i = 0; i < params.length; i++)
            names[i] = params[i].getName();
        return names;
    }
}
