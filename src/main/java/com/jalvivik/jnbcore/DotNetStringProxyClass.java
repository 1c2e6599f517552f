package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Proxy for a .NET string: System.DotNetString holds a Java String and implements the .NET
 * interfaces of System.String through generated stubs. Built like DotNetArrayProxyClass; the
 * protected constructor also builds System.DotNetEnum (DotNetEnumProxyClass).
 */
class DotNetStringProxyClass extends AbstractDotNetWrapperProxyClass {

	private static final String GETWRAPPEDVALUE = "getWrappedValue";
	private static final String TOSTRING = "toString";
	private static final String JAVALANGOBJECT = "java.lang.Object";
	/**
	 * The same array is passed to the superclass and to generateInterfaceStubs.
	 */
	private static final String[] INTERFACES = {DOTNETWRAPPER, "System.IComparable", "System.ICloneable",
			"System.IConvertible", "System.IComparable__1", "System.Collections.Generic.IEnumerable__1",
			"System.Collections.IEnumerable", "System.IEquatable__1"};

	public DotNetStringProxyClass(boolean genericsCompat) {
		this("System.DotNetString", Type.STRING, "stringValue", INTERFACES, genericsCompat);
	}

	/**
	 * Builds a sealed wrapper with one field of valueType, a public constructor taking it, the
	 * accessor, getWrappedValue, toString (the value's own), and the interface stubs.
	 */
	protected DotNetStringProxyClass(String className, Type valueType, String accessor, String[] interfaces,
			boolean genericsCompat) {
		super(className, "System.Object", interfaces, false, false, genericsCompat, true, false);
		String field = "m_" + accessor;

		cg.addField(new FieldGen(Constants.ACC_PRIVATE, valueType, field, cp).getField());

		// the constructor passes the marker and the class name to the base, then stores the value
		InstructionList il = new InstructionList();
		MethodGen m = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {valueType},
				new String[] {"arg0"}, INIT, name, il, cp);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(DOTNETOBJECTBASE, MARKER, MARKER_TYPE, Constants.GETSTATIC));
		il.append(new PUSH(cp, name));
		il.append(factory.createInvoke(parent, INIT, Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(factory.createFieldAccess(name, field, valueType, Constants.PUTFIELD));
		il.append(InstructionFactory.createReturn(Type.VOID));
		addMethod(m, il);

		addGetter(accessor, valueType, field, valueType);
		addGetter(GETWRAPPEDVALUE, Type.OBJECT, field, valueType);

		il = new InstructionList();
		m = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, Type.NO_ARGS, new String[] {}, TOSTRING, name, il, cp);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(name, field, valueType, Constants.GETFIELD));
		il.append(factory.createInvoke(JAVALANGOBJECT, TOSTRING, Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(InstructionFactory.createReturn(Type.OBJECT));
		addMethod(m, il);

		generateInterfaceStubs(interfaces);
	}

	private void addGetter(String methodName, Type returnType, String field, Type fieldType) {
		InstructionList il = new InstructionList();
		MethodGen m = new MethodGen(Constants.ACC_PUBLIC, returnType, Type.NO_ARGS, new String[] {},
				methodName, name, il, cp);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(name, field, fieldType, Constants.GETFIELD));
		il.append(InstructionFactory.createReturn(Type.OBJECT));
		addMethod(m, il);
	}

	private void addMethod(MethodGen m, InstructionList il) {
		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();
	}
}
