package com.jalvivik.jnbcore;

import com.jalvivik.jnbproxy.DotNetEventInfo;
import com.jalvivik.jnbproxy.DotNetMemberParseException;

import org.apache.bcel.classfile.Signature;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Generates the Java proxy of one .NET class or interface from its member strings:
 * "constructor|T1|T2", "method|name|returnType|T1|T2" and "event|name|delegateType|hasAdd|hasRemove",
 * each optionally followed by ';' and space-separated modifiers. A class proxy has the two internal
 * constructors, a public constructor per constructor member (and a no-argument one when the type
 * has a default constructor), a method per method member and add_/remove_ per event accessor, all
 * forwarding through the helpers of DotNetObjectBase as CalmeVik.JNBWrapper does by hand. An
 * interface proxy declares its methods abstract. Everything is generated in the constructor, so
 * generateInterfaceStubs can read the methods of an interface proxy; bake only writes the class.
 */
class JavaProxyClass extends AbstractJavaProxyClass
{
	private static final String OBJECT = "java.lang.Object";
	private static final String OVERRIDES = "com.jalvivik.jnbcore.Overrides";
	private static final Type STRINGS = new ArrayType(Type.STRING, 1);
	private static final Type OBJECTS = new ArrayType(Type.OBJECT, 1);
	private static final Type[] INVOKE_ARGS = { new ObjectType(DOTNETOBJECTBASE), Type.STRING, Type.STRING, STRINGS,
			OBJECTS, Type.STRING };

	/**
	 * The Java signatures ("name descriptor") generated so far, per class. Two .NET members can
	 * map to one Java signature (an Int64 and a UInt32 parameter both become long); only the first
	 * is generated.
	 */
	private static Hashtable definedMethods = new Hashtable();

	/** The .NET name of the type, as calls name it on the wire ("Outer+Inner"). */
	private final String dotNetName;

	/**
	 * Static state is reset once per jar: the defined methods and the registry of the jar's
	 * classes.
	 */
	static void resetDefinedMethods()
	{
		definedMethods.clear();
		DotNetClassRegistry.reset();
	}

	/**
	 * A class proxy. is50Binary selects class-file version 49.0 (else 45.3); is50Targeted adds
	 * the generic signature of genTypeParms and the enum flag of a labeled enum. isValueType marks
	 * the helper beside an interface, which has nothing of its own. The evaluation mark is the
	 * separate EvalLicenseIndicator class, so isEvalLicense changes nothing here.
	 */
	JavaProxyClass(String name, String parent, String[] interfaces, String[] members, boolean[] isStatic,
			boolean hasDefaultConst, boolean isValueType, boolean is50Targeted, boolean is50Binary,
			boolean isEvalLicense, String[] genTypeParms, boolean isLabeledEnum)
	{
		super(name, parent, interfaces, null, null, false, false, false, is50Binary, false,
				is50Targeted && isLabeledEnum, false);
		dotNetName = DotNetArgTypeConverter.toDotNetName(name);
		definedMethods.put(name, new HashSet());
		if (is50Targeted && genTypeParms != null && genTypeParms.length > 0)
			addTypeParameters(genTypeParms);
		if (isValueType)
			return;
		addInternalConstructor(new Type[] { MARKER_TYPE, Type.STRING });
		addInternalConstructor(new Type[] { MARKER_TYPE, Type.STRING, Type.LONG });
		if (hasDefaultConst)
			addConstructor(new String[0]);
		addMembers(members, isStatic);
	}

	/**
	 * An interface proxy: its superclass is Object, its methods abstract; static members and
	 * constructors are left out.
	 */
	JavaProxyClass(String name, String[] interfaces, String[] members, boolean[] isStatic,
			boolean is50Targeted, boolean is50Binary, boolean isEvalLicense)
	{
		super(name, null, interfaces, null, null, true, true, false, is50Binary, false, false, false);
		cg.setSuperclassName(OBJECT);
		dotNetName = DotNetArgTypeConverter.toDotNetName(name);
		definedMethods.put(name, new HashSet());
		addMembers(members, isStatic);
	}

	private void addMembers(String[] members, boolean[] isStatic)
	{
		for (int i = 0; i < members.length; i++)
		{
			int semi = members[i].indexOf(';');
			String[] pieces = (semi < 0 ? members[i] : members[i].substring(0, semi)).split("\\|");
			String[] modifiers = semi < 0 ? new String[0] : members[i].substring(semi + 1).trim().split(" +");
			if (pieces[0].equals("constructor") && !isInterface)
				addConstructor(Arrays.copyOfRange(pieces, 1, pieces.length));
			else if (pieces[0].equals("method"))
				addMethod(pieces[1], pieces[2], Arrays.copyOfRange(pieces, 3, pieces.length), isStatic[i]);
			else if (pieces[0].equals("event"))
			{
				DotNetEventInfo event;
				try
				{
					event = new DotNetEventInfo(pieces, modifiers);
				}
				catch (DotNetMemberParseException e)
				{
					throw new DotNetSideException(e.getMessage(), e);
				}
				String[] delegate = { event.eventType };
				if (event.hasAddMethod)
					addMethod("add_" + event.eventName, "System.Void", delegate, isStatic[i]);
				if (event.hasRemoveMethod)
					addMethod("remove_" + event.eventName, "System.Void", delegate, isStatic[i]);
			}
		}
	}

	/**
	 * The protected (marker, String) and (marker, String, long) constructors, passed on to the
	 * parent; the second wraps an existing .NET object.
	 */
	private void addInternalConstructor(Type[] args)
	{
		InstructionList il = new InstructionList();
		MethodGen m = new MethodGen(ACC_PROTECTED, Type.VOID, args, null, INIT, name, il, cp);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		for (int i = 0, slot = 1; i < args.length; slot += args[i++].getSize())
			il.append(InstructionFactory.createLoad(args[i], slot));
		il.append(factory.createInvoke(parent, INIT, Type.VOID, args, INVOKESPECIAL));
		il.append(InstructionConstants.RETURN);
		addMethod(m, il);
	}

	/**
	 * super(marker, type); constructDotNet(Overrides.getOverrideClassName(this, type), types, args)
	 */
	private void addConstructor(String[] paramTypes)
	{
		Type[] args = convertTypes(paramTypes);
		if (!define(INIT, Type.VOID, args))
			return;
		InstructionList il = new InstructionList();
		MethodGen m = new MethodGen(ACC_PUBLIC, Type.VOID, args, null, INIT, name, il, cp);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(DOTNETOBJECTBASE, MARKER, MARKER_TYPE, GETSTATIC));
		il.append(new PUSH(cp, dotNetName));
		il.append(factory.createInvoke(parent, INIT, Type.VOID, new Type[] { MARKER_TYPE, Type.STRING }, INVOKESPECIAL));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(new PUSH(cp, dotNetName));
		il.append(factory.createInvoke(OVERRIDES, "getOverrideClassName", Type.STRING,
				new Type[] { Type.OBJECT, Type.STRING }, INVOKESTATIC));
		pushArgs(il, paramTypes, args, 1);
		il.append(factory.createInvoke(DOTNETOBJECTBASE, "constructDotNet", Type.VOID,
				new Type[] { Type.STRING, STRINGS, OBJECTS }, INVOKEVIRTUAL));
		il.append(InstructionConstants.RETURN);
		addMethod(m, il);
	}

	/**
	 * return (R) invokeDotNet(this or null, type, name, types, args, sig), unboxed where R is
	 * primitive; abstract in an interface.
	 */
	private void addMethod(String methodName, String returnType, String[] paramTypes, boolean isStatic)
	{
		// a class file of version 49.0 or lower cannot hold a static interface method
		if (isInterface && isStatic)
			return;
		Type ret = DotNetArgTypeConverterJ2N.convertOneArgType(returnType);
		Type[] args = convertTypes(paramTypes);
		if (!define(methodName, ret, args))
			return;
		int access = ACC_PUBLIC | (isStatic ? ACC_STATIC : 0) | (isInterface ? ACC_ABSTRACT : 0);
		InstructionList il = new InstructionList();
		MethodGen m = new MethodGen(access, ret, args, null, methodName, name, il, cp);
		if (isInterface)
		{
			cg.addMethod(m.getMethod());
			return;
		}
		il.append(isStatic ? InstructionConstants.ACONST_NULL : InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(new PUSH(cp, dotNetName));
		il.append(new PUSH(cp, methodName));
		pushArgs(il, paramTypes, args, isStatic ? 0 : 1);
		il.append(new PUSH(cp, ret.getSignature().replace('/', '.')));
		il.append(factory.createInvoke(DOTNETOBJECTBASE, "invokeDotNet", Type.OBJECT, INVOKE_ARGS, INVOKESTATIC));
		if (ret.equals(Type.VOID))
		{
			il.append(InstructionConstants.POP);
			il.append(InstructionConstants.RETURN);
		}
		else if (ret instanceof BasicType)
		{
			// Boolean and Character hold their own kinds; every number is a Number
			String holder = (ret.equals(Type.BOOLEAN) || ret.equals(Type.CHAR))
					? DotNetArgTypeConverter.getJavaWrapperType(ret) : "java.lang.Number";
			il.append(factory.createCheckCast(new ObjectType(holder)));
			il.append(factory.createInvoke(holder, ret + "Value", ret, Type.NO_ARGS, INVOKEVIRTUAL));
			il.append(InstructionFactory.createReturn(ret));
		}
		else
		{
			if (!ret.equals(Type.OBJECT))
				il.append(factory.createCheckCast((ReferenceType) ret));
			il.append(InstructionFactory.createReturn(Type.OBJECT));
		}
		addMethod(m, il);
	}

	/**
	 * Pushes the .NET parameter type names and the arguments, primitives boxed, as two arrays.
	 */
	private void pushArgs(InstructionList il, String[] paramTypes, Type[] args, int slot)
	{
		il.append(new PUSH(cp, args.length));
		il.append(factory.createNewArray(Type.STRING, (short) 1));
		for (int i = 0; i < args.length; i++)
		{
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(cp, i));
			il.append(new PUSH(cp, DotNetArgTypeConverter.toDotNetName(paramTypes[i])));
			il.append(InstructionConstants.AASTORE);
		}
		il.append(new PUSH(cp, args.length));
		il.append(factory.createNewArray(Type.OBJECT, (short) 1));
		for (int i = 0; i < args.length; slot += args[i++].getSize())
		{
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(cp, i));
			il.append(InstructionFactory.createLoad(args[i], slot));
			if (args[i] instanceof BasicType)
			{
				String wrapper = DotNetArgTypeConverter.getJavaWrapperType(args[i]);
				il.append(factory.createInvoke(wrapper, "valueOf", new ObjectType(wrapper), new Type[] { args[i] },
						INVOKESTATIC));
			}
			il.append(InstructionConstants.AASTORE);
		}
	}

	/**
	 * The class-level generic Signature attribute: type parameters bounded by Object.
	 */
	private void addTypeParameters(String[] genTypeParms)
	{
		StringBuffer sig = new StringBuffer("<");
		for (int i = 0; i < genTypeParms.length; i++)
			sig.append(genTypeParms[i]).append(":Ljava/lang/Object;");
		sig.append('>').append(new ObjectType(cg.getSuperclassName()).getSignature());
		String[] interfaces = cg.getInterfaceNames();
		for (int i = 0; i < interfaces.length; i++)
			sig.append(new ObjectType(interfaces[i]).getSignature());
		cg.addAttribute(new Signature(cp.addUtf8("Signature"), 2, cp.addUtf8(sig.toString()), cp.getConstantPool()));
	}

	private static Type[] convertTypes(String[] dotNetTypes)
	{
		Type[] types = new Type[dotNetTypes.length];
		for (int i = 0; i < types.length; i++)
			types[i] = DotNetArgTypeConverterJ2N.convertOneArgType(dotNetTypes[i]);
		return types;
	}

	/**
	 * @return false when this class already has a member of this Java signature.
	 */
	private boolean define(String methodName, Type ret, Type[] args)
	{
		return ((HashSet) definedMethods.get(name)).add(methodName + " " + Type.getMethodSignature(ret, args));
	}

	private void addMethod(MethodGen m, InstructionList il)
	{
		m.setMaxStack();
		m.setMaxLocals();
		cg.addMethod(m.getMethod());
		il.dispose();
	}
}
