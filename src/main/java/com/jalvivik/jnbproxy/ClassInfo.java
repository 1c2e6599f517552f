/*
 * Describes one class, loaded by name, through reflection, and stores the result in public fields
 * that classInfoDump packs into a String[][] with a fixed row layout. The constructor does all the
 * work in one pass. It collects the names of the superclass, interfaces and nested classes, the
 * modifiers, flags and enum names, and wraps the public or protected fields, methods and
 * constructors in FieldInfo, MethodInfo and ConstructorInfo. The method list is the declared
 * methods plus the abstract or interface methods that the class does not implement itself;
 * flattenAbstract gathers these and mergeMethods adds them without signature duplicates. The
 * static proxyBridgeMethods setting decides whether return types count as part of a signature.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.Logging;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

// ClassInfo: To be used on Java side only...

public final class ClassInfo implements MessageKeys
{
    public String className;
    public String superclassName;
    public String[] interfaces;
    public boolean isInterface;
    public String[] modifiers;
    public boolean isThrowable;

    public boolean isNested;
    public String enclosingClassName;

    public boolean isEnum;
    public boolean hasNestedEnums;

    public String[] nestedClasses;

    public FieldInfo[] fields;   
    public MethodInfo[] methods;
    public ConstructorInfo[] constructors;
    /**
     * Empty for classes that are not enums, as returned by EnumInfo.getEnumNames.
     */
    public String[] enumNames;
    
    // These fields are for internal use on the Java side only.
    public Class classObject;
    /**
     * Read once when the class loads; it is true unless the property resolves to "false" in any
     * letter case.
     */
    private static boolean proxyBridgeMethods;
    static {
        // For example, "FALSE" turns it off, while "no" or a missing property leaves it on.
        String s = JavaSideProperties.getFromPropertiesOrSystem("javaSide.proxyBridgeMethods", "true");
        if ("false".equalsIgnoreCase(s)) {
            proxyBridgeMethods = false;
        } else {
            proxyBridgeMethods = true;
        }
    }


    /**
     * True only for package-private access, meaning none of private, public or protected is set.
     * Combined with the isPrivate checks below, this keeps only public and protected members.
     */
    private static boolean isDefaultModifier(int modifiers ) {
         return !((Modifier.isPrivate(modifiers) || Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers )));
    }

    // Class methods

    // Instance methods
    
    public ClassInfo(String className) 
    	throws com.jalvivik.jnbcore.ClassNotFoundException, 
    		   com.jalvivik.jnbcore.NoClassDefFoundError,
    		   com.jalvivik.jnbcore.UnsupportedClassVersionError,
    		   com.jalvivik.jnbcore.VerifyError
     {
        this.className =  className;

        try {
			// Loaded through ClassRegistry with ClassInfo's own loader. Loading errors raised from
			// here down are caught at the end and rethrown as the same-named com.jalvivik.jnbcore
			// types.
			Class clazz = ClassRegistry.getClass(className, getClass().getClassLoader());
            // classObject must be set before flattenAbstract runs below, because it checks
            // interface methods against this class.
            classObject = clazz;

            Class classObjectSuperclass = clazz.getSuperclass();
            // getSuperclass is null for Object, interfaces and primitives, which leaves
            // superclassName null.
            if (classObjectSuperclass != null)
                superclassName = classObjectSuperclass.getName();
            else
                superclassName = null;

            Class[] classInterfaces = clazz.getInterfaces();
            interfaces = new String[classInterfaces.length];
            for (int i = 0; i < classInterfaces.length; i++)
                interfaces[i] = classInterfaces[i].getName();

            isInterface = clazz.isInterface();

            modifiers = ModifierInfo.translateModifiers(clazz.getModifiers());

            // True for Throwable itself and for every subclass.
            isThrowable = java.lang.Throwable.class.isAssignableFrom(clazz);

            Class classObjectDeclaringClass = clazz.getDeclaringClass();
            // getDeclaringClass is non-null only for member classes, so local and anonymous
            // classes are reported as not nested.
            if (classObjectDeclaringClass != null) {
                isNested = true;
                enclosingClassName = classObjectDeclaringClass.getName();
            } else {
                isNested = false;
                enclosingClassName = null;
            }

            isEnum = EnumInfo.isEnum(clazz);
            enumNames = EnumInfo.getEnumNames(clazz);

            Field[] classObjectFields = clazz.getDeclaredFields();
            Vector classObjectFieldsVector = new Vector();
            // getDeclaredFields lists only fields declared by clazz itself; inherited fields are
            // not described.
            for (int i = 0; i < classObjectFields.length; i++)
                // Do not include private or default access fields
                if (!Modifier.isPrivate(classObjectFields[i].getModifiers()) && !isDefaultModifier(classObjectFields[i].getModifiers()))
                    classObjectFieldsVector.add(classObjectFields[i]);
            fields = new FieldInfo[classObjectFieldsVector.size()];
            for (int i = 0; i < fields.length; i++)
                fields[i] = new FieldInfo((Field)classObjectFieldsVector.elementAt(i));

            // start working on methods
            Method[] classObjectMethods = clazz.getDeclaredMethods();
            Vector classObjectMethodsVector = new Vector();
            // getDeclaredMethods excludes inherited methods, so inherited concrete methods never
            // appear in this list.
            for (int i = 0; i < classObjectMethods.length; i++) {
                // Do not include private or default access methods
                if (!Modifier.isPrivate(classObjectMethods[i].getModifiers()) && !isDefaultModifier(classObjectMethods[i].getModifiers())) {

                    boolean found = false;
                    // When bridge methods are not proxied, keep only one
                    // method per signature.
                    if (!proxyBridgeMethods) {
                        // With proxyBridgeMethods off, signaturesMatch ignores return types, so a
                        // bridge Object get() matches a covariant String get(). The candidate is
                        // then not appended. It replaces the kept entry only when its return type
                        // is assignable from the kept one's, so Object get() ends up kept
                        // whichever of the two comes first.
                        Method method1 = classObjectMethods[i];
                        for (int j = 0; j < classObjectMethodsVector.size(); j++) {
                            Method method2 = (Method)classObjectMethodsVector.elementAt(j);

                            if (signaturesMatch(method1, method2) ) {
                                found = true;
                                if (requiredByAnInterface(clazz, method1)) {
                                    classObjectMethodsVector.setElementAt(method1, j);
                                }
                                // prefer the method with the more general return type
                                if (method1.getReturnType().isAssignableFrom(method2.getReturnType())) {
                                    classObjectMethodsVector.setElementAt(method1, j);
                                    break;
                                } 
                            }
                        }
                    }

                    // With proxyBridgeMethods on, found stays false and every public or protected
                    // declared method is kept, bridges included.
                    if (!found) {
                        classObjectMethodsVector.add(classObjectMethods[i]);
                    }
                }
            }//for

            // Add the methods required by the interfaces (and, for abstract
            // classes, by the superclass) that are not already present.
            if (clazz.isInterface()) {
                // For an interface, the public methods of each super-interface are flattened in,
                // and signatures already present keep their declared version.
                for (int i = 0; i < classInterfaces.length; i++) {
                        mergeMethods(classObjectMethodsVector, flattenAbstract(classInterfaces[i]));
                    }
            }
            else if (Modifier.isAbstract(clazz.getModifiers()))
            {
                // An abstract class also picks up abstract methods from its superclass chain.
                // flattenAbstract returns nothing for a concrete class, so the chain stops at the
                // first concrete ancestor.
                mergeMethods(classObjectMethodsVector, flattenAbstract(clazz.getSuperclass()));
                for (int i = 0; i < classInterfaces.length; i++) {
                        mergeMethods(classObjectMethodsVector, flattenAbstract(classInterfaces[i]));
                    }
            }
            else
            {
                // For a concrete class, only interface methods that no class method implements are
                // added.
                for (int i = 0; i < classInterfaces.length; i++) {
                        mergeMethods(classObjectMethodsVector, flattenAbstract(classInterfaces[i]));
                    }
            }

            // MethodInfo objects follow the vector order: declared methods first, then merged
            // ones.
            methods = new MethodInfo[classObjectMethodsVector.size()];
            for (int i = 0; i < methods.length; i++)
                methods[i] = new MethodInfo((Method)classObjectMethodsVector.elementAt(i));

            // done with methods

            // start with constructors

            Constructor[] classObjectConstructors = clazz.getDeclaredConstructors();
            Vector classObjectConstructorsVector = new Vector();
            for (int i = 0; i < classObjectConstructors.length; i++) {
                // Do not include private or default access constructors
                int modifiers = classObjectConstructors[i].getModifiers();
                if (!Modifier.isPrivate(modifiers) && !isDefaultModifier(modifiers))
                    classObjectConstructorsVector.add(classObjectConstructors[i]);
            }
            constructors = new ConstructorInfo[classObjectConstructorsVector.size()];
            for (int i = 0; i < constructors.length; i++) {
                constructors[i] = new ConstructorInfo((Constructor)classObjectConstructorsVector.elementAt(i));
            }

            // done with constructors

            hasNestedEnums = false;
            // Nested class names are not filtered by access, and hasNestedEnums becomes true as
            // soon as one of them is an enum.
            Class[] classObjectDeclaredClasses = clazz.getDeclaredClasses();
            Vector nestedClassesVector = new Vector();
            for (int i = 0; i < classObjectDeclaredClasses.length; i++) {
                nestedClassesVector.add(classObjectDeclaredClasses[i].getName());
                if (EnumInfo.isEnum(classObjectDeclaredClasses[i])) {
                    hasNestedEnums = true;
                }
            }
            nestedClasses = new String[nestedClassesVector.size()];
            for (int i = 0; i < nestedClasses.length; i++) {
                nestedClasses[i] = (String)nestedClassesVector.elementAt(i);
            }
        } 
		catch (ClassNotFoundException e)
		{
			// Class-loading errors keep their message, while the version and verify errors carry
			// the class name instead.
			throw new com.jalvivik.jnbcore.ClassNotFoundException(e.getMessage());
		}
		catch (NoClassDefFoundError e)
		{
			throw new com.jalvivik.jnbcore.NoClassDefFoundError(e.getMessage());
		}
		catch (UnsupportedClassVersionError e)
		{
			throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(className);
		}
		catch (VerifyError e)
		{
			throw new com.jalvivik.jnbcore.VerifyError(className);
		}    
    }

    /**
     * Writes each Method in the vector through logMethod, one log line per method.
     */
    private void logMethods(Vector methods) {

            for (int i = 0; i < methods.size(); i++) {
                logMethod((Method)methods.get(i));
            }
        }

    /**
     * Returns false for every class and method.
     */
    private static boolean requiredByAnInterface(Class clazz, Method method) {
        return false;
    }


    public String[][] classInfoDump() {
        // Row count is 5 fixed rows (header, interfaces, modifiers, nested classes, enum names)
        // plus 2 per field, 4 per method and 4 per constructor. For example, 1 field, 2 methods
        // and 1 constructor give 5+2+8+4 = 19 rows.
        String[][] infoDump = new String[5 + 2 * fields.length + 4 * methods.length + 4 * constructors.length][];
        
        infoDump[0] = new String[10];
        infoDump[0][0] = className;
        infoDump[0][1] = superclassName;
        infoDump[0][2] = String.valueOf(fields.length);
        infoDump[0][3] = String.valueOf(methods.length);
        infoDump[0][4] = String.valueOf(constructors.length);
        infoDump[0][5] = String.valueOf(isThrowable);
        infoDump[0][6] = String.valueOf(isNested);
        // String.valueOf turns a null enclosing class name into the text "null", whereas
        // superclassName in slot 1 stays null.
        infoDump[0][7] = String.valueOf(enclosingClassName);
        infoDump[0][8] = String.valueOf(isEnum);
        infoDump[0][9] = String.valueOf(hasNestedEnums);

        infoDump[1] = interfaces;
        infoDump[2] = modifiers;
        infoDump[3] = nestedClasses;

        // Field i fills row 4+2i (kind, name, class name, value) and row 5+2i (its modifiers);
        // with one field, these are rows 4 and 5.
        for (int i = 0; i < fields.length; i++) {
            infoDump[2 * i + 4] = new String[4];
            infoDump[2 * i + 4][0] = "field";
            infoDump[2 * i + 4][1] = fields[i].fieldName;
            infoDump[2 * i + 4][2] = fields[i].className;
            infoDump[2 * i + 4][3] = fields[i].value;

            infoDump[2 * i + 5] = fields[i].modifiers;
        }

        // With F fields, method i starts at row 4+2F+4i. It holds a header (kind, name, return
        // class, varargs flag), then rows for parameter classes, modifiers and parameter names.
        // With F=1 the two methods start at rows 6 and 10.
        for (int i = 0; i < methods.length; i++) {
            infoDump[4 * i + 2 * fields.length + 4] = new String[4];
            infoDump[4 * i + 2 * fields.length + 4][0] = "method";
            infoDump[4 * i + 2 * fields.length + 4][1] = methods[i].methodName;
            infoDump[4 * i + 2 * fields.length + 4][2] = methods[i].returnClass;
            if (methods[i].isVarArgs) {
                infoDump[4 * i + 2 * fields.length + 4][3] = "true";
            } else {
                infoDump[4 * i + 2 * fields.length + 4][3] = "false";
            }

            infoDump[4 * i + 2 * fields.length + 5] = methods[i].paramClasses;

            infoDump[4 * i + 2 * fields.length + 6] = methods[i].modifiers;

            infoDump[4 * i + 2 * fields.length + 7] = methods[i].paramNames;
        }

        // Constructor i starts at row 4+2F+4M+4i. It has a two-item header (kind, varargs flag)
        // followed by the same three rows as a method; with F=1 and M=2 the first constructor is
        // at row 14.
        for (int i = 0; i < constructors.length; i++) {
            infoDump[4 * i + 2 * fields.length + 4 * methods.length + 4] = new String[2];
            infoDump[4 * i + 2 * fields.length + 4 * methods.length + 4][0] = "constructor";
            if (constructors[i].isVarArgs) {
                infoDump[4 * i + 2 * fields.length + 4 * methods.length + 4][1] = "true";
            } else {
                infoDump[4 * i + 2 * fields.length + 4 * methods.length + 4][1] = "false";
            }

            infoDump[4 * i + 2 * fields.length + 4 * methods.length + 5] = constructors[i].paramClasses;

            infoDump[4 * i + 2 * fields.length + 4 * methods.length + 6] = constructors[i].modifiers;

            infoDump[4 * i + 2 * fields.length + 4 * methods.length + 7] = constructors[i].paramNames;
        }

        // Enum names take the last row, index 4+2F+4M+4C, which is row 18 in the example above.
        infoDump[4 + 2 * fields.length + 4 * methods.length + 4 * constructors.length] = enumNames;

        return infoDump;
    }

    /**
     * Flatten out the specified class into a list of it and its ancestors.
     * But do not include any methods that are already implemented by
     * this class.
     */
    private Vector flattenAbstract(Class inC) {
        // The result holds the public methods of inC and, recursively, those of its abstract
        // superclasses and super-interfaces, keeping the first method found for each signature.
        Vector v = new Vector();
        // null arrives as the superclass of an interface or of Object, which ends the recursion.
        if (inC == null) {
            // No superclass.
            return v;
        }

        // Do not bother to flatten the declared methods of a concrete class.
        if (!inC.isInterface() && !Modifier.isAbstract(inC.getModifiers()))
            return v;

        Method[] methods = inC.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!java.lang.reflect.Modifier.isPublic(methods[i].getModifiers()))
                continue;
            if (inC.isInterface()) {
                // When the described type is itself an interface, every public interface method is
                // kept.
                if (!classObject.isInterface()) {
                    try {
                        // getMethod searches public methods, inherited ones included. A hit
                        // declared in a class means the class already implements the interface
                        // method.
                        Method method = classObject.getMethod(methods[i].getName(), methods[i].getParameterTypes());
                        // Skip interface methods that are implemented by a class.
                        if (method != null && !method.getDeclaringClass().isInterface())
                            continue;
                    } catch (NoSuchMethodException e) {
                        // not found, add the interface method
                    } catch (NoSuchMethodError e) {
                        // Rethrown with a message that names the class and the method.
                        throw new NoSuchMethodError(
                                                    Messages.getString("CLASSINFO_FLATTENABSTRACT_1") + " " + classObject.getName() + "." + methods[i].getName() + ".  " + Messages.getString("CLASSINFO_FLATTENABSTRACT_2"));
                    }
                }
            }

            v.add(methods[i]);
        }

        // Flatten superclass.  Merge list of flattened superclass into our
        // list (compensating for signature conflicts, if any).
        mergeMethods(v, flattenAbstract(inC.getSuperclass()));

        // Flatten interfaces.  Merge list of flattened interfaces into our
        // list (compensating for signature conflicts, if any).
        Class[] interfaces = inC.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            // recurse into this interface
            mergeMethods(v, flattenAbstract(interfaces[i]));
        }

        // Return our flattened methods.
        return v;
    }

    private static void logMethod(Method method) {
        // Builds a line such as "\tboolean java.lang.Object.equals( java.lang.Object )" and passes
        // it to Logging.
        String logLineStr = "\t" + method.getReturnType().getName();
        logLineStr += " ";
        logLineStr += method.getDeclaringClass().getName();
        logLineStr += ".";
        logLineStr += method.getName();
        logLineStr += "( ";

        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {					
            if (i!= 0)
                logLineStr += ", ";
            logLineStr += params[i].getName();
        }
        logLineStr += " )";
        Logging.logMessage(logLineStr);
    }

    /**
     * Appends to dst each method of src whose signature is not yet in dst, so entries already in
     * dst win. dst is changed in place.
     */
    private static void mergeMethods(Vector dst, Vector src) {

        Method m0 = null;
        Method m1 = null;
        for (int i = 0; i < src.size(); i++) {
            boolean dup = false;
            m0 = (Method) src.elementAt(i);
            if (Modifier.isFinal(m0.getModifiers()) && Modifier.isPublic(m0.getDeclaringClass().getModifiers())) {
                // final methods of public classes are skipped
                continue;
            }
            // Linear scan of dst for every src method, so cost grows with the product of the two
            // list sizes.
            for (int j = 0; j < dst.size(); j++) {
                m1 = (Method) dst.elementAt(j);
                if (signaturesMatch(m0, m1)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                dst.add(m0);
            }
        }
    }

    /**
     * Matches by name, then by parameter count, then by each parameter type's name in order; for
     * example, foo(int) and foo(long) differ at the first parameter. Because types are compared by
     * name, same-named classes from different loaders count as equal.
     */
    private static boolean signaturesMatch(Method m0, Method m1) {
        // Return types are only compared when bridge methods are proxied.
        if (!m0.getName().equals(m1.getName())) {
            return false;
        }
        Class[] c0 = m0.getParameterTypes();
        Class[] c1 = m1.getParameterTypes();
        if (c0.length != c1.length) {
            return false;
        }
        for (int l = 0; l < c0.length; l++) {
            if (!c0[l].getName().equals(c1[l].getName())) {
                return false;
            }
        }
        // With bridges proxied, Object get() and String get() are distinct signatures, so both
        // survive mergeMethods and the declared-method loop.
        if (proxyBridgeMethods) {
            if (!m0.getReturnType().getName().equals(m1.getReturnType().getName())) {
                return false;
            }
        }

        return true;
    }
}
