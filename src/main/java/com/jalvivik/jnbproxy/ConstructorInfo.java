package com.jalvivik.jnbproxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Reflection summary of a constructor, as ClassInfo.classInfoDump writes it. The parameters are
 * those of the class file, so the constructor of an inner (non-static) class starts with its
 * enclosing instance.
 */
final class ConstructorInfo {

    public boolean isVarArgs;
    public String[] paramClasses;
    public String[] modifiers;
    public String[] paramNames;

    ConstructorInfo(Constructor constructor) {
        isVarArgs = constructor.isVarArgs();
        paramClasses = MethodInfo.typeNames(constructor.getParameterTypes());
        modifiers = ModifierInfo.translateModifiers(constructor.getModifiers() & Modifier.constructorModifiers());
        paramNames = MethodInfo.parameterNames(constructor.getParameters());
    }
}
