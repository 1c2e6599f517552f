/*
 * Generates the JVM class System.DotNetArray, a proxy that extends System.Object and implements
 * DotNetWrapper plus the .NET list, collection, enumerable and cloneable interfaces. The
 * constructor stores any Java object in a private field. arrayValue and getWrappedValue both
 * return that field, and toString returns the field's own toString text. Interface stubs are added
 * after these explicit methods, and bake serializes the class to bytes.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;

class DotNetArrayProxyClass extends AbstractDotNetWrapperProxyClass {
	
	private static final String ARRAYVALUEFIELD = "m_arrayValue";
	private static final String ARRAYVALUE= "arrayValue";
	private static final String GETWRAPPEDVALUE = "getWrappedValue";
	private static final String TOSTRING = "toString";
	private static final String ILIST1 = "System.Collections.Generic.IList__1";
	private static final String ILIST = "System.Collections.IList";
	private static final String ICLONEABLE = "System.ICloneable";
	private static final String ICOLLECTION1 = "System.Collections.Generic.ICollection__1";
	private static final String ICOLLECTION = "System.Collections.ICollection";
	private static final String IENUMERABLE1 = "System.Collections.Generic.IEnumerable__1";
	private static final String IENUMERABLE = "System.Collections.IEnumerable";
	/**
	 * The same array goes to the parent constructor and to generateInterfaceStubs, so the declared
	 * interfaces and the generated stubs come from one list.
	 */
	private static final String[] INTERFACES = {"com.jalvivik.jnbcore.DotNetWrapper", ILIST1, ILIST, ICLONEABLE, ICOLLECTION1, ICOLLECTION, IENUMERABLE1, IENUMERABLE};
	private static final String JAVALANGOBJECT = "java.lang.Object";

	public DotNetArrayProxyClass(boolean genericsCompat) {
		super("System.DotNetArray", "System.Object", INTERFACES, false, false, genericsCompat, true, false);

		InstructionList il;

		// Add field, constructor, and original accessor method

		// declare the field
		FieldGen fg = new FieldGen(Constants.ACC_PRIVATE, Type.OBJECT, ARRAYVALUEFIELD, cp);
		cg.addField(fg.getField());

		// Add constructor

		il = new InstructionList();
		// Public constructor taking one Object; slot 0 holds this and slot 1 holds the value to
		// wrap.
		MethodGen m = new MethodGen(Constants.ACC_PUBLIC,
				Type.VOID, 
				new Type[] {Type.OBJECT}, new String[] {"arg0"}, "<init>", this.name, 
				il, cp);

		// Call base constructor
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// The parent constructor receives the static marker from DotNetObjectBase and this class's
		// name.
		il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker"  , MARKER_TYPE ,   Constants.GETSTATIC  ) );
		il.append(new PUSH(cp , name));

		il.append(factory.createInvoke(parent, "<init>" , Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL ));

		// store the argument in the field
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		// The value is stored without a check, so null or any object is accepted.
		il.append(factory.createFieldAccess(this.name, ARRAYVALUEFIELD, Type.OBJECT, Constants.PUTFIELD  ) );

		il.append(InstructionFactory.createReturn(Type.VOID));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		// Add original accessor method
		il = new InstructionList();		
		m = new MethodGen(Constants.ACC_PUBLIC,
				Type.OBJECT, 
				Type.NO_ARGS, new String[] {}, ARRAYVALUE, this.name, 
				il, cp);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// arrayValue and getWrappedValue have identical bodies; both return the stored reference
		// itself.
		il.append(factory.createFieldAccess(this.name, ARRAYVALUEFIELD, Type.OBJECT, Constants.GETFIELD  ) );
		il.append(InstructionFactory.createReturn(Type.OBJECT));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

	

		il = new InstructionList();		
		m = new MethodGen(Constants.ACC_PUBLIC,
				Type.OBJECT, 
				Type.NO_ARGS, new String[] {}, GETWRAPPEDVALUE, this.name, 
				il, cp);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(this.name, ARRAYVALUEFIELD, Type.OBJECT, Constants.GETFIELD  ) );
		il.append(InstructionFactory.createReturn(Type.OBJECT));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		il = new InstructionList();		
		m = new MethodGen(Constants.ACC_PUBLIC,
				Type.STRING, 
				Type.NO_ARGS, new String[] {}, TOSTRING, this.name, 
				il, cp);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(this.name, ARRAYVALUEFIELD, Type.OBJECT, Constants.GETFIELD  ) );
		// Object.toString is called virtually on the field, so a Java array gives its default
		// type-and-hash text, and a null field throws NullPointerException.
		il.append(factory.createInvoke(JAVALANGOBJECT, TOSTRING, Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL ));

		il.append(InstructionFactory.createReturn(Type.OBJECT));

		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();

		// Generate the interface stubs
		generateInterfaceStubs(INTERFACES);
	}		


	@Override
	public ByteArrayOutputStream bake() throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		cg.getJavaClass().dump(bos);

		return bos;

	}
}
