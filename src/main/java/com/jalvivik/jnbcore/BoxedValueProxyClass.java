/*
 * Generates JVM classes with BCEL for boxed .NET value types. The constructor taking only a
 * boolean builds the abstract base class System.BoxedValue, with a protected (marker, String)
 * constructor, a static isBoxed, an abstract unboxToJava and a toString. The four-argument
 * constructor builds one concrete subclass of that base for a single .NET value type. That
 * subclass holds the value in a private field, exposes it through a caller-named accessor, and
 * implements unboxToJava by wrapping the value in a Java wrapper object. Each subclass constructor
 * invokes the base constructor, so the base class must exist when a subclass is loaded.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

class BoxedValueProxyClass extends AbstractJavaProxyClass {
	
	/**
	 * Name of the generated base class; it is also the parent of each per-type subclass and the
	 * target of the INSTANCEOF check and the unboxToJava call inside toString.
	 */
	protected static String BOXEDVALUE = "System.BoxedValue";
	
	private static String S_OBJECT = "System.Object";
	private static String S_VALUETYPE = "System.ValueType";
	
	/**
	 * Parameter type of the generated static isBoxed method.
	 */
	protected static ReferenceType BOXEDVALUE_TYPE = new ObjectType(BOXEDVALUE);
	
	private static String ISBOXED = "isBoxed";
	
	protected static String UNBOXTOJAVA = "unboxToJava";
	
	private static String TOSTRING = "toString";
	private static String JAVALANGOBJECT = "java.lang.Object";
	
	public BoxedValueProxyClass(String proxyClassName, String argType, String accessorName, boolean genericsCompat) {
		super(proxyClassName, BoxedValueProxyClass.BOXEDVALUE, new String[0], false, false, genericsCompat, false, false);
		
		// One JVM type serves as the field type, the constructor parameter, the accessor's return
		// type and the wrapper constructor's argument; for example "System.Int32" maps to int and
		// "System.Byte" to short.
		Type javaCtorArgType = DotNetArgTypeConverterJ2N.convertOneArgType(argType);

		// Add field, constructor, and original accessor method
		
		String fieldName = "m_" + accessorName;
		
		// declare the field
		FieldGen fg = new FieldGen(Constants.ACC_PRIVATE, javaCtorArgType, fieldName, cp);
		cg.addField(fg.getField());
		
		// Add constructor
		
		InstructionList il = new InstructionList();
		
		MethodGen m = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, 
				new Type[] {javaCtorArgType}, new String[] {"arg0"}, "<init>", proxyClassName, 
				il, cp);
	
		// Call base constructor
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// The parent constructor takes the shared static marker from DotNetObjectBase plus this
		// proxy's class name as a string.
		il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker", MARKER_TYPE, Constants.GETSTATIC));
		il.append(new PUSH(cp, proxyClassName));
		il.append(factory.createInvoke(parent, "<init>", Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));

		// store the argument in the field
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// createLoad picks the opcode from the type, so an int, long, double or reference argument
		// is each read correctly from slot 1.
		il.append(InstructionFactory.createLoad(javaCtorArgType, 1));
		il.append(factory.createFieldAccess(proxyClassName, fieldName, javaCtorArgType, Constants.PUTFIELD));

		il.append(InstructionFactory.createReturn(Type.VOID));

		// Stack and local sizes are computed from the finished instruction list, so these calls
		// must come after the last append.
		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		// Add original accessor method
		il = new InstructionList();
		// Accessor with the caller-given name; it returns the raw field value with a return opcode
		// matched to its type.
		m = new MethodGen(Constants.ACC_PUBLIC, javaCtorArgType, 
				Type.NO_ARGS, new String[] {}, accessorName, proxyClassName, 
				il, cp);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(proxyClassName, fieldName, javaCtorArgType, Constants.GETFIELD));
		il.append(InstructionFactory.createReturn(javaCtorArgType));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		// Add unboxToJava, which wraps the field value in its Java wrapper class
		il = new InstructionList();
		m = new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT, 
				Type.NO_ARGS, new String[] {}, UNBOXTOJAVA, proxyClassName, 
				il, cp);

		String javaWrapperType = DotNetArgTypeConverter.getJavaWrapperType(argType);
		ObjectType wrapperType = new ObjectType(javaWrapperType);
		// NEW followed by DUP leaves one reference for the constructor call and one to return.
		il.append(factory.createNew(wrapperType));
		il.append(InstructionConstants.DUP);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(proxyClassName, fieldName, javaCtorArgType, Constants.GETFIELD));
		// The call descriptor is built from javaCtorArgType, so the wrapper class must declare a
		// constructor taking exactly that JVM type, or unboxToJava fails to link when it runs.
		il.append(factory.createInvoke(javaWrapperType, "<init>", Type.VOID, new Type[] {javaCtorArgType}, Constants.INVOKESPECIAL));
		il.append(InstructionFactory.createReturn(Type.OBJECT));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();
	}
	
	public BoxedValueProxyClass(boolean genericsCompat) {
		// The parent is System.ValueType when the registry knows that class, and System.Object
		// otherwise.
		super(BOXEDVALUE, DotNetClassRegistry.isPresent(S_VALUETYPE) ? S_VALUETYPE : S_OBJECT, new String[0], 
				true, false, genericsCompat, false, false);
	
		// Add protected constructor passing marker and name to the base constructor
		InstructionList il = new InstructionList();
		
		// Protected so that only subclasses call it; it passes the marker (slot 1) and the name
		// (slot 2) unchanged to the parent constructor.
		MethodGen m = new MethodGen(Constants.ACC_PROTECTED, Type.VOID, 
				new Type[] {MARKER_TYPE, Type.STRING}, new String[] {"arg0", "arg1"}, "<init>", name, 
				il, cp);
		
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 2));
		il.append(factory.createInvoke(parent, "<init>", Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));
		il.append(InstructionFactory.createReturn(Type.VOID));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		// Add static isBoxed
		il = new InstructionList();
		m = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.BOOLEAN, 
				new Type[] {BOXEDVALUE_TYPE}, new String[] {"arg0"}, ISBOXED, name, 
				il, cp);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// A null argument jumps straight to the instruction that pushes 0, so isBoxed(null)
		// returns false without reaching INSTANCEOF.
		BranchInstruction ifNull = InstructionFactory.createBranchInstruction(Constants.IFNULL, null);
		il.append(ifNull);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(new INSTANCEOF(cp.addClass(BOXEDVALUE)));
		BranchInstruction ifFalse = InstructionFactory.createBranchInstruction(Constants.IFEQ, null);
		il.append(InstructionConstants.ICONST_1);
		il.append(InstructionFactory.createReturn(Type.INT));
		InstructionHandle ih = il.append(InstructionConstants.ICONST_0);
		il.append(InstructionFactory.createReturn(Type.INT));
		ifNull.setTarget(ih);
		ifFalse.setTarget(ih);

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		// Add abstract unboxToJava
		il = new InstructionList();
		// Declared with no code, so every concrete subclass must supply the body.
		m = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT, Type.OBJECT, 
				new Type[0], new String[0], UNBOXTOJAVA, name, 
				il, cp);
		cg.addMethod(m.getMethod());
		il.dispose();

		// Add toString, returning the string form of the unboxed value
		il = new InstructionList();
		m = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, 
				Type.NO_ARGS, new String[] {}, TOSTRING, name, 
				il, cp);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// unboxToJava is called virtually, so the subclass's wrapper object decides the text; a
		// null result throws NullPointerException at the following toString call.
		il.append(factory.createInvoke(BOXEDVALUE, UNBOXTOJAVA, Type.OBJECT, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(factory.createInvoke(JAVALANGOBJECT, TOSTRING, Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(InstructionFactory.createReturn(Type.OBJECT));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();
	}
}
