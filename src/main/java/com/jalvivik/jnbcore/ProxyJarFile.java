/*
 * Gathers proxy class generators for .NET types in a map keyed by dotted Java class name, and
 * writes them into a jar only when close is called. The constructor opens the jar with a minimal
 * manifest and publishes its map through the static staticClassMap. addClass and addInterface
 * convert .NET names, append a by-value marker interface, record names, superclass chains and
 * by-value codes in DotNetClassRegistry, and store one JavaProxyClass per type. close then adds
 * the fixed wrapper, boxed-value and optional licence-indicator generators, bakes every map entry,
 * writes each as a jar entry and closes the stream, so all add calls must come before close.
 */
package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The ProxyJarFile class collects the proxy class generators for the
 * .NET classes and holds them off until the file is closed. Closing the
 * ProxyJarFile triggers the creation of the actual Java bytecode, which
 * is then written to the jar file.
 */
public class ProxyJarFile implements ByValueConstants, MessageKeys
{
    /**
     * Opened by the constructor; close writes every entry to it and then closes it, so nothing can
     * be added to the jar after close.
     */
    JarOutputStream jos;

    /**
     * Maps a dotted Java class name to its generator; a second put with the same name replaces the
     * first, so the jar never gets two entries with one name.
     */
    private Hashtable classMap = new Hashtable();

    /**
     * Shared by all instances: each constructor points it at its own map, so after two
     * ProxyJarFile objects are built it refers to the second one's map.
     */
    protected static Hashtable staticClassMap = null;

    /**
     * Both flags come from the constructor and are read only in close, where they pick the wrapper
     * variants and decide whether the licence indicator class is added.
     */
    private boolean m_is50Targeted;
    private boolean m_isEvalLicense;

    public ProxyJarFile (String name, boolean is50Targeted, boolean isEvalLicense) 
        throws IOException {

        m_is50Targeted = is50Targeted;
        m_isEvalLicense = isEvalLicense;
        
        // patch up stuff so the JavaProxyClasses can find each 
        // other
        staticClassMap = classMap;

        // Called once for each new jar, before any class is added through this instance.
        JavaProxyClass.resetDefinedMethods();
        
        // create the JarOutputStream
        try { 
            // create the manifest
            Manifest manifest = new Manifest();
            Attributes mainAttributes = manifest.getMainAttributes();
            mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // JarOutputStream writes the manifest as the first entry, META-INF/MANIFEST.MF;
            // FileOutputStream truncates any existing file with this name.
            jos = new JarOutputStream(new FileOutputStream(name), manifest);
        } catch (java.io.IOException io) { 
            // The java.io.IOException is rewrapped in the IOException type that this constructor
            // declares.
            throw new IOException(io);
        }

    }

    /*
     * When the ProxyJarFile is closed, the class files are generated and
     * written to the jar file and the stream is closed.
     */
    public void close() throws IOException{
        // The fixed generators go into the map before the loop below, so they are baked and
        // written exactly like the classes added earlier.
        addDotNetWrappers(m_is50Targeted);

        addBoxedValueProxies(m_is50Targeted);

        if (m_isEvalLicense) {
            addEvalLicenseIndicator(m_is50Targeted);
        }

        IJavaProxyClass proxyClass;
        String className;

        try {
            // Hashtable enumeration order is unspecified, so entries appear in the jar in no
            // particular relation to the order of the add calls.
            Enumeration keySet = classMap.keys();  
            while (keySet.hasMoreElements()){
                className = (String)keySet.nextElement();
                proxyClass = (IJavaProxyClass) classMap.get(className);
                // bake yields the complete class-file bytes for one generator.
                ByteArrayOutputStream baos = proxyClass.bake();
                // Entry names follow the map key, e.g. System.BoxedInt becomes
                // System/BoxedInt.class.
                jos.putNextEntry(new JarEntry(entryName(className)));
                byte[] bytes = baos.toByteArray();
                jos.write(bytes, 0, bytes.length);
            }
            // Closing finishes the last entry and writes the zip directory; without it the jar is
            // incomplete.
            jos.close();
        } catch (java.io.IOException io) {
            // The stream is closed here too, so the file is not left open.
            try {
                jos.close();
            } catch (java.io.IOException closeFailure) {
            }
            // A failure in bake or write stops the loop, so later classes are not written; a
            // failure while closing is dropped and the first error is rethrown.
            throw new IOException(io);
        }
    }


    public JavaProxyClass addClass (String name,
                                    String superclass,
                                    String[] interfaces,
                                    String[] methods,
                                    String[] superclasses,
                                    boolean[] isStatic,
                                    boolean hasDefaultConst,
                                    boolean isInterface,
                                    int byValueType,
                                    boolean is50Targeted,
                                    boolean is50Binary,
                                    boolean isEvalLicense,
                                    String[] genTypeParms,
                                    boolean isLabeledEnum) {
        JavaProxyClass c;
        // Interface types are built by addInterface, which also creates their Helper class;
        // everything else takes the class branch below.
        if (isInterface) {
            c = addInterface(name,
                             delegateInterfaceList,
                             methods,
                             isStatic,
                             byValueType,
                             is50Targeted,
                             is50Binary,
                             isLabeledEnum);
        } else {
            // map .Net names to Java names in the superclass chain and store this info in the
            // DotNetClassRegistry
            DotNetClassRegistry.setSuperclassChain(DotNetArgTypeConverter.convertNested(name), DotNetArgTypeConverter.convertNested(superclasses));
			            
            // Converted once and used as the map key, the registry name and the proxy's class
            // name, so all three agree.
            String javaName = DotNetArgTypeConverter.convertNested(name);
            superclass = DotNetArgTypeConverter.convertNested(superclass);

            // adjust the interface list based on byvalue type
            interfaces = addMarkerInterface(byValueType, interfaces);
            // The marker is appended before conversion, so it passes through convertNested with
            // the other names; e.g. byValueType 1 with {"X"} gives {"X",
            // "com.jalvivik.jnbcore.ByValuePubFieldsMarker"} before converting.
            interfaces = DotNetArgTypeConverter.convertNested(interfaces);

            // the by-value code is registered under the unconverted name
            DotNetClassRegistry.setByValueCode(name, byValueType);
            // Reached only when addMarkerInterface accepted byValueType; an unknown code throws
            // earlier, after the superclass chain was already registered, and then no class is
            // stored.
            c = new JavaProxyClass(javaName, 
                                   superclass, 
                                   interfaces, 
                                   DotNetArgTypeConverter.convertNested(methods, isStatic), 
                                   DotNetArgTypeConverter.convertNestedInterfaces(isStatic), 
                                   hasDefaultConst, 
                                   false, 
                                   is50Targeted,
                                   is50Binary,
                                   isEvalLicense,
                                   genTypeParms,
                                   isLabeledEnum);
            classMap.put(javaName, c);

            // register name 
            DotNetClassRegistry.setPresent(javaName);

        }
        // Returns the same object that was stored in classMap.
        return c;
    }

    public JavaProxyClass addInterface(String name,
                                       String[] interfaces,
                                       String[] methods,
                                       boolean[] isStatic,
                                       int byValueType,
                                       boolean is50Targeted,
                                       boolean is50Binary,
                                       boolean isEvalLicense
        ) {
        // map .Net names to Java names in the superclass chain and store this info in the
        // DotNetClassRegistry
        DotNetClassRegistry.setSuperclassChain(DotNetArgTypeConverter.convertNested(name), new String[0]);
	    
        // Interfaces get an empty superclass chain in the registry, and their by-value code is
        // recorded under the unconverted name just as for classes.
        String javaName = DotNetArgTypeConverter.convertNested(name);

        // adjust the interface list based on byvalue type
        interfaces = addMarkerInterface(byValueType, interfaces);
        interfaces = DotNetArgTypeConverter.convertNested(interfaces);

        // the by-value code is registered under the unconverted name
        DotNetClassRegistry.setByValueCode(name, byValueType);

        JavaProxyClass c = new JavaProxyClass(javaName, 
                                              interfaces, 
                                              DotNetArgTypeConverter.convertNested(methods, isStatic), 
                                              DotNetArgTypeConverter.convertNestedInterfaces(isStatic), 
                                              is50Targeted,
                                              is50Binary,
                                              isEvalLicense);
        classMap.put(javaName, c);

        // register name as being present in this jar file
        DotNetClassRegistry.setPresent(javaName);

        // Every interface also gets a companion class named javaName plus "Helper", e.g.
        // System.IFoo gets System.IFooHelper, which close writes as its own entry.
        createInterfaceHelperClass(javaName, is50Targeted);

        return c;
    }

    private void createInterfaceHelperClass(final String name, final boolean is50Targeted) {
        String helperName = name + "Helper";
        final String DOTNET_DELEGATE_HELPER_SUPERCLASS_STR = "System.Object";

        // The helper extends System.Object and has no interfaces and no methods.
        JavaProxyClass c = new JavaProxyClass(helperName, 
                                              DOTNET_DELEGATE_HELPER_SUPERCLASS_STR, 
                                              new String[0],
                                              new String[0], 
                                              new boolean[0], 
                                              true, 
                                              true, 
                                              is50Targeted,
                                              true,
                                              false,
                                              null,
                                              false);
        classMap.put(helperName, c);
    }


    /**
     * The fixed key makes the jar hold com/jalvivik/jnbcore/EvalLicenseIndicator.class.
     */
    private void addEvalLicenseIndicator(boolean is50Targeted) { 
        // Only called from close, and only when the constructor's isEvalLicense flag was set.
        EvalLicenseIndicatorGenerator c = new EvalLicenseIndicatorGenerator(is50Targeted);
        classMap.put("com.jalvivik.jnbcore.EvalLicenseIndicator", c);
    }


    private void addDotNetWrappers(final boolean is50Targeted) {
        final String DOTNET_STRING_WRAPPER_STR = "System.DotNetString";
        // generate the DotNetString wrapper class
        DotNetStringProxyClass c = new DotNetStringProxyClass(is50Targeted);
        // Keys match the generated class names, so entryName turns them into
        // System/DotNetString.class and System/DotNetArray.class.
        classMap.put(DOTNET_STRING_WRAPPER_STR, c);
        final String DOTNET_ARRAY_WRAPPER_STR = "System.DotNetArray";
        DotNetArrayProxyClass arrayClass = new DotNetArrayProxyClass(is50Targeted);
        classMap.put(DOTNET_ARRAY_WRAPPER_STR, arrayClass);
        
        // add the enum wrapper
        // only if we're in JDK 5.0 mode
        if (is50Targeted) {
            // The enum wrapper is added only for 5.0 targets, so other jars contain no
            // System.DotNetEnum class.
            final String DOTNET_ENUM_WRAPPER_STR = "System.DotNetEnum";
            DotNetEnumProxyClass enumClass = new DotNetEnumProxyClass();
            classMap.put(DOTNET_ENUM_WRAPPER_STR, enumClass);
        }

    }

    private void addBoxedValueProxies(boolean is50Targeted) { 
        // this one is a standard object wrapper:
        BoxedValueProxyClass bvClass = new BoxedValueProxyClass(is50Targeted);
        // Each key equals the class name handed to the generator, so the jar entry path matches
        // the class stored in it.
        classMap.put("System.BoxedValue", bvClass);

        // now specific value types:
        bvClass = new BoxedValueProxyClass("System.BoxedInt", "System.Int32", "intValue", is50Targeted);
        classMap.put("System.BoxedInt", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedShort", "System.Int16", "shortValue", is50Targeted);
        classMap.put("System.BoxedShort", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedLong", "System.Int64", "longValue", is50Targeted);
        classMap.put("System.BoxedLong", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedFloat", "System.Single", "floatValue", is50Targeted);
        classMap.put("System.BoxedFloat", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedDouble", "System.Double", "doubleValue", is50Targeted);
        classMap.put("System.BoxedDouble", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedBoolean", "System.Boolean", "booleanValue", is50Targeted);
        classMap.put("System.BoxedBoolean", bvClass);

        bvClass = new BoxedValueProxyClass("System.BoxedSByte", "System.SByte", "sbyteValue", is50Targeted);
        classMap.put("System.BoxedSByte", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedChar", "System.Char", "charValue", is50Targeted);
        classMap.put("System.BoxedChar", bvClass);
        // unsigneds:
        bvClass = new BoxedValueProxyClass("System.BoxedUInt", "System.UInt32", "longValue", is50Targeted);
        // Unsigned types are paired with a wider signed accessor: UInt32 with longValue, UInt16
        // with intValue, and Byte below with shortValue.
        classMap.put("System.BoxedUInt", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedUShort", "System.UInt16", "intValue", is50Targeted);
        classMap.put("System.BoxedUShort", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedULong", "System.UInt64", "floatValue", is50Targeted);
        classMap.put("System.BoxedULong", bvClass);
        bvClass = new BoxedValueProxyClass("System.BoxedByte", "System.Byte", "shortValue", is50Targeted);
        classMap.put("System.BoxedByte", bvClass);




    }


    private static String entryName(String name) {
        // Only dots are replaced, e.g. a.b.C becomes a/b/C.class, and a '$' in a nested name is
        // kept.
        return name.replace('.', '/') + ".class";
    }


    private static final String DELEGATE_INTERFACE_STR = "com.jalvivik.jnbcore.DelegateMarker";
    /**
     * One-element list that addClass passes to addInterface as the interface list of every
     * interface type.
     */
    private static final String[] delegateInterfaceList = { DELEGATE_INTERFACE_STR };

    private static String[] makeHelper(String[] names) {
        // Returns a new array of the same length with "Helper" appended to each name, e.g. {"A",
        // "B"} gives {"AHelper", "BHelper"}, the same suffix createInterfaceHelperClass uses.
        String[] helperList = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            helperList[i] = names[i] + "Helper";
        }
        return helperList;
    }




    // appends the marker interface that matches the byvalue type
    private static String[] addMarkerInterface(int byValueType, 
                                               String[] interfaces) {
        // Code 0 returns the very same array unchanged, 1 to 3 each append one marker, and any
        // other code throws DotNetSideException with the code appended to the message.
        switch (byValueType) {
        case 0: {
            return interfaces;
        }
        case 1: {
            return addMarkerInterface(interfaces, "com.jalvivik.jnbcore.ByValuePubFieldsMarker");
        }
        case 2: {
            return addMarkerInterface(interfaces, "com.jalvivik.jnbcore.ByValueJavaBeansMarker");
        }
        case 3: {
            return addMarkerInterface(interfaces, "com.jalvivik.jnbcore.ByValueMappedCollectionMarker");
        }
        default: {
            throw new DotNetSideException(Messages.getString("PROXYJARFILE_ADDMARKERINTERFACE") + " " + byValueType);
        }
        }
    }




    // returns a copy of the interface list with the marker appended
    static String[] addMarkerInterface(String[] interfaces,
                                       String markerName) {
        // A null list throws NullPointerException here; an empty list yields an array holding just
        // the marker.
        int n = interfaces.length;

        // The input array is left untouched; the copy is one longer and holds the marker last,
        // e.g. {"A"} with marker M gives {"A", M}.
        String[] newInterfaces = new String[n + 1];
        for (int i = 0; i < n; i++) {
            newInterfaces[i] = interfaces[i];
        }
        newInterfaces[n] = markerName;
        return newInterfaces;
    }
}
