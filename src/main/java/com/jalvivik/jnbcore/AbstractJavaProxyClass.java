package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ObjectType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Abstract superclass of all classes that generate proxies for .NET.
 */
abstract class AbstractJavaProxyClass implements Constants, IJavaProxyClass {
	/**
	 * Classgen
	 */
	protected ClassGen cg;
	/**
	 * Constant pool generator
	 */
	protected ConstantPoolGen cp;
	/**
	 * InstructionFactory instance
	 */
	protected InstructionFactory factory;
	/**
	 * The name of the class to generate a proxy for
	 */
	protected String name;
	/**
	 * The base class of this class
	 */
	protected String parent;
	/**
	 * flag denoting an interface class
	 */
	protected boolean isInterface;
	/**
	 * The fully qualified name of the DotNetObjectBase class
	 */
	protected static final String DOTNETOBJECTBASE = "com.jalvivik.jnbcore.DotNetObjectBase";
	/**
	 * All constructors of proxies receive an InternalConstructorMarker object
	 */
	protected static final String MARKER = "marker";
	/**
	 * The name of all constructors
	 */
	protected static final String INIT = "<init>";

	/**
	 * For classes that implement ThreadTrue
	 */
	protected static final String THREADTRUEMARKER = "com.jalvivik.jnbcore.ThreadTrueMarker";
	
	protected static final ObjectType MARKER_TYPE = new ObjectType(
			"com.jalvivik.jnbcore.InternalConstructorMarker");

	/**
	 * One lock for all instances, so only one proxy class is generated at a time across threads.
	 */
	private static final Object synchronizationLock=new Object();

	protected AbstractJavaProxyClass(String name, String parent,
			String[] fullInterfaceNames, boolean isAbstract,
			boolean isInterface, boolean isPublic, boolean isSealed, boolean isThreadTrue) {
		// Shorthand for a non-final, non-enum class with no inner classes.
		this(name, parent, fullInterfaceNames, new String[0], new boolean[0],
				isAbstract, isInterface, false, isPublic, isSealed, false,
				isThreadTrue);
	}

	protected AbstractJavaProxyClass(String name, String parent,
			String[] fullInterfaceNames, String[] fullInnerClassNames,
			boolean[] innerClassesAreInterfaces, boolean isAbstract,
			boolean isInterface, boolean isPublic, boolean isSealed, boolean isThreadTrue) {
		this(name, parent, fullInterfaceNames, fullInnerClassNames,
				innerClassesAreInterfaces, isAbstract, isInterface, false,
				isPublic, isSealed, false, isThreadTrue);
	}

	/**
	 * Creates and initializes a new instance of the AbstractJavaProxyClass
	 * class.
	 * 
	 * @param name
	 *            The fully qualified Java dotnet type name excluding the array
	 *            markers ("[]")
	 * @param parent
	 *            The fully qualified name of the base class.
	 * @param fullInterfaceNames
	 *            a list of fully qualified .NET interfaces that this Java type
	 *            inplements.
	 * @param fullInnerClassNames
	 *            A list of fully qualified names of .NET inner classes/structs
	 * @param innerClassesAreInterfaces
	 *            flags that designate whether an appropriate inner class is an
	 *            interface
	 * @param isAbstract
	 *            flags denoting abstract class
	 * @param isInterface
	 *            flags denoting an interface class
	 * @param isFinal
	 *            flag denoting a final class
	 * @param isPublic
	 *            flag denoting a public class
	 * @param isSealed
	 *            flags denoting a sealed class
	 * @param isAnEnum
	 *            flag denoting an enum
	 * @param isThreadTrue
	 *            flag denoting a class that implements ThreadTrue
	 */
	protected AbstractJavaProxyClass(String name, String parent,
			String[] fullInterfaceNames, String[] fullInnerClassNames,
			boolean[] innerClassesAreInterfaces, boolean isAbstract,
			boolean isInterface, boolean isFinal, boolean isPublic,
			boolean isSealed, boolean isAnEnum, boolean isThreadTrue) {
		synchronized(synchronizationLock){

		this.name = name;
		this.parent = parent;
		this.isInterface = isInterface;
		// A null parent makes the proxy extend DotNetObjectBase directly.
		if (this.parent == null) {
			this.parent = DotNetObjectBase.class.getName();
		}
		int accessFlag = ACC_PUBLIC;
		/*
		 * Setting access flags as per the JVM specification. For
		 * simplicity, we're providing a very small set of possible flags
		 */

		if (isAbstract && !isFinal)
			accessFlag |= ACC_ABSTRACT;
		// An interface carries ACC_INTERFACE and must not carry ACC_SUPER. Every class carries
		// ACC_SUPER.
		if (isInterface) {
			accessFlag |= ACC_INTERFACE;
			accessFlag = (accessFlag & ~ACC_SUPER);
		} else
			accessFlag |= ACC_SUPER;
		// A sealed .NET type becomes final only when it is a concrete class. isFinal forces final
		// in every case.
		if (isFinal || (isSealed && !isInterface & !isAbstract))
			accessFlag |= ACC_FINAL;
		// A '$' in the name marks a nested type. Nested classes, but not nested interfaces, get
		// ACC_STATIC.
		if (isNested() && !isInterface)
			accessFlag |= ACC_STATIC;
		// Only public enums get ACC_ENUM, and they are always final as well.
		if (isAnEnum && isPublic)
			accessFlag |= ACC_ENUM | ACC_FINAL;

		// filter the interface array to make sure only
		// the Java-side interfaces are used.
		fullInterfaceNames = DotNetClassRegistry
				.filterClasses(fullInterfaceNames);
		// ThreadTrue types also implement the ThreadTrueMarker interface.
		if (isThreadTrue)
			fullInterfaceNames = ProxyJarFile.addMarkerInterface(
					fullInterfaceNames, THREADTRUEMARKER);

		// basically, we do not want to substitute the parent for public enum
		// values.
		if (!isPublic || !isAnEnum)
			this.parent = filterParent(this.parent);

		// The class name is the type name with any array markers removed.
		cg = new ClassGen(
				DotNetArgTypeConverter.removeBrackets(this.name),
				this.parent, // Superclass name
				"", // File name
				accessFlag, // An int containing the combined flags
				fullInterfaceNames);
		if (isPublic) { cg.setMajor(org.apache.bcel.Const.MAJOR_1_5); cg.setMinor(org.apache.bcel.Const.MINOR_1_5); }
		cp = cg.getConstantPool(); // cg creates constant pool
		// Entries for the enclosing chain come first, so this type's own inner classes start at
		// index numNestingLevels.
		int numNestingLevels = 0;
		/*
		 * We need to store information for the inner classes
		 */
		if (fullInnerClassNames != null) {
			int lengthOfInnerClassesArray;
			if (isNested()) {
				// For "A$B$C" there are 2 levels. The table holds 2 chain entries plus one per
				// inner class.
				numNestingLevels = nestingLevels();
				lengthOfInnerClassesArray = fullInnerClassNames.length
						+ numNestingLevels;

			} else
				lengthOfInnerClassesArray = fullInnerClassNames.length;
			InnerClass inner[] = new InnerClass[lengthOfInnerClassesArray];
			if (isNested()) {
				// n more entries are necessary in order to create the
				// inner type-entries for the super-inner types.
				for (int i = 0; i < numNestingLevels; i++) {
					// For "A$B$C": i=0 gives "A$B" (outer "A", simple "B"), and i=1 gives "A$B$C"
					// (outer "A$B", simple "C").
					String thisInnerClassFullName = getNestedName(name,
							numNestingLevels - i - 1);
					int accessFlagsForInnerClass = ACC_PUBLIC | ACC_STATIC;
					if (isInterface) {
						accessFlagsForInnerClass |= ACC_ABSTRACT
								| ACC_INTERFACE;
						accessFlagsForInnerClass &= ~ACC_SUPER;
					}
					if (isAnEnum)
						accessFlagsForInnerClass |= ACC_ENUM | ACC_FINAL;
					String innerClassSuperName = thisInnerClassFullName
							.substring(0, thisInnerClassFullName
									.lastIndexOf('$'));
					String innerClassSimpleName = thisInnerClassFullName
							.substring(innerClassSuperName.length() + 1);
					inner[i] = new InnerClass(
							cp.addClass(thisInnerClassFullName),
							cp.addClass(innerClassSuperName),
							cp.addUtf8(innerClassSimpleName),
							accessFlagsForInnerClass);
				}
			}

			for (int i = 0; i < fullInnerClassNames.length; i++) {
				String innerClassSuperName = name;
				String innerClassFullName = fullInnerClassNames[i];
				// Each inner name must begin with name plus one separator character. For example,
				// name "A" and inner "A$X" give the simple name "X".
				String innerClassSimpleName = innerClassFullName
						.substring(innerClassSuperName.length() + 1);// removes
																		// outer
																		// name
																		// and
																		// $
				int accessFlagsForInnerClass = ACC_PUBLIC | ACC_STATIC;
				if (innerClassesAreInterfaces[i]) {
					accessFlagsForInnerClass |= ACC_ABSTRACT | ACC_INTERFACE;
					accessFlagsForInnerClass &= ~ACC_SUPER;
				}
				inner[numNestingLevels + i] = new InnerClass(
						cp.addClass(innerClassFullName),
						cp.addClass(innerClassSuperName),
						cp.addUtf8(innerClassSimpleName),
						accessFlagsForInnerClass);
			}
			// Attribute length is 2 bytes for the entry count plus 8 per entry (four 2-byte
			// indices). For example, 3 entries give 26.
			if (lengthOfInnerClassesArray > 0)
				// if there are inner classes
				cg
						.addAttribute(new InnerClasses(cp.addUtf8("InnerClasses"),
								2 + 8 * lengthOfInnerClassesArray, inner, cp
										.getConstantPool()));
		}
		factory = new InstructionFactory(cg, cp);
		}
	}

	/**
	 * Serializes the class file in cg's current state. Each call dumps it again.
	 */
	public ByteArrayOutputStream bake() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		cg.getJavaClass().dump(baos);
		return baos;
	}

	private boolean isNested() {
		/*
		 * name is nested if it contains at least one '$'
		 */

		if (name.indexOf('$') != -1)
			return true;
		return false;
	}

	/**
	 * Counts '$' characters, so "A$B$C" gives 2.
	 */
	private int nestingLevels() {
		int result = 0;
		for (int charIndex = 0, nameLen = name.length(); charIndex < nameLen; charIndex++) {
			if (name.charAt(charIndex) == '$')
				result++;
		}
		return result;
	}

	/**
	 * Strips level trailing "$segment" parts, so getNestedName("A$B$C", 2) returns "A". level must
	 * not exceed the number of '$', or substring receives -1 and throws.
	 */
	private static String getNestedName(String name, int level) {
		if (level == 0)
			return name;
		else
			return getNestedName(name.substring(0, name.lastIndexOf("$")),
					level - 1);
	}

	/**
	 * A parent with no registered proxy is replaced by the registry's substitute for this class.
	 */
	private String filterParent(String origParent) {
		if (DotNetClassRegistry.isPresent(origParent))
			return origParent;
		else
			return DotNetClassRegistry.getSubstituteProxy(origParent, name);
	}

	protected Method[] getMethods() {
		return cg.getMethods();
	}
}
