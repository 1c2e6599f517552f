/*
 * Converts Java primitive wrapper objects to and from System.Boxed* classes that are loaded by
 * name at runtime. Every public method first calls initializeBoxedValue, which looks up
 * System.BoxedValue, its unboxToJava method and one single-argument constructor per wrapper type.
 * When those classes cannot be loaded it marks a Net-to-Java project, and the three is* checks
 * then answer false. box maps the wrapper's class to a type code through classMap and calls the
 * matching constructor; unbox calls unboxToJava reflectively.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class is responsible for the boxing/unboxing operations intrinsic to
 * .NET
 */

public abstract class BoxedValueFactory implements MessageKeys {
	/**
	 * Maps each of the eight Java wrapper classes to its type code; box uses the code to pick a
	 * constructor, and isBoxable tests membership.
	 */
	private static Hashtable classMap = new Hashtable();
	/**
	 * Keyed by boxed class name; isBoxedValue consults only the keys.
	 */
	private static Hashtable boxedClassMap = new Hashtable();

	/**
	 * Holds the four names BoxedUInt, BoxedUShort, BoxedULong and BoxedByte, which also appear in
	 * boxedClassMap.
	 */
	private static HashSet specialBoxedClassMap = new HashSet();
	/**
	 * Type codes 1 to 8 are shared by both maps and the switch in box.
	 */
	private static final int BYTE = 1;
	private static final int SHORT = 2;
	private static final int INT = 3;
	private static final int LONG = 4;
	private static final int FLOAT = 5;
	private static final int DOUBLE = 6;
	private static final int CHAR = 7;
	private static final int BOOL = 8;

	/**
	 * Each array holds one primitive class, e.g. intParam is {int.class}, and is used to find a
	 * constructor such as BoxedInt(int).
	 */
	private static Class[] intParam = { new Integer(0).TYPE };
	private static Class[] shortParam = { new Short((short) 0).TYPE };
	private static Class[] longParam = { new Long(0).TYPE };
	private static Class[] floatParam = { new Float(0).TYPE };
	private static Class[] doubleParam = { new Double(0).TYPE };
	private static Class[] byteParam = { new Byte((byte) 0).TYPE };
	private static Class[] charParam = { new Character('a').TYPE };
	private static Class[] boolParam = { new Boolean(false).TYPE };

	/**
	 * Set once a lookup attempt has finished; the ExceptionInInitializerError path leaves it
	 * false, so later calls try again.
	 */
	private static boolean boxedValueInitialized = false;
	private static Class boxedValue = null;
	private static Method unboxToJava = null;
	private static Class[] unboxParams = new Class[0];
	private static Object[] emptyArgs = new Object[0];
	/**
	 * True when System.BoxedValue could not be loaded, which makes every is* check return false.
	 */
	private static boolean netToJavaProject = false;

	private static Constructor boxedSByteConstr = null;
	private static Constructor boxedShortConstr = null;
	private static Constructor boxedIntConstr = null;
	private static Constructor boxedLongConstr = null;
	private static Constructor boxedFloatConstr = null;
	private static Constructor boxedDoubleConstr = null;
	private static Constructor boxedCharConstr = null;
	private static Constructor boxedBoolConstr = null;

	static {
		classMap.put(new Byte((byte) 0).getClass(), new Integer(BYTE));
		classMap.put(new Short((short) 0).getClass(), new Integer(SHORT));
		classMap.put(new Integer(0).getClass(), new Integer(INT));
		classMap.put(new Long((long) 0).getClass(), new Integer(LONG));
		classMap.put(new Float((float) 0).getClass(), new Integer(FLOAT));
		classMap.put(new Double((double) 0).getClass(), new Integer(DOUBLE));
		classMap.put(new Character('a').getClass(), new Integer(CHAR));
		classMap.put(new Boolean(false).getClass(), new Integer(BOOL));
		boxedClassMap
				.put("System.BoxedBoolean", new Integer(BOOL));
		boxedClassMap.put("System.BoxedChar", new Integer(CHAR));
		boxedClassMap
				.put("System.BoxedDouble", new Integer(DOUBLE));
		boxedClassMap.put("System.BoxedFloat", new Integer(FLOAT));
		boxedClassMap.put("System.BoxedInt", new Integer(INT));
		boxedClassMap.put("System.BoxedLong", new Integer(LONG));
		boxedClassMap.put("System.BoxedSByte", new Integer(BYTE));
		boxedClassMap.put("System.BoxedShort", new Integer(SHORT));
		boxedClassMap.put("System.BoxedUInt", new Integer(LONG));
		boxedClassMap.put("System.BoxedUShort", new Integer(INT));
		boxedClassMap.put("System.BoxedULong", new Integer(FLOAT));
		boxedClassMap.put("System.BoxedByte", new Integer(SHORT));
		specialBoxedClassMap.add("System.BoxedUInt");
		specialBoxedClassMap.add("System.BoxedUShort");
		specialBoxedClassMap.add("System.BoxedULong");
		specialBoxedClassMap.add("System.BoxedByte");
	}

	/**
	 * Returns null instead of throwing, so one missing boxed class does not stop the other
	 * constructors from being looked up.
	 */
	private static Constructor getWrappedValueConstructor(String className,
			Class[] ctorParams) {
		try {
			Class boxedClass = ClassHelper.forName(className);
			return boxedClass.getConstructor(ctorParams);
		} catch (java.lang.ClassNotFoundException cnfe) {
			return null;
		} catch (NoSuchMethodException nsme) {
			return null;
		}
	}

	/**
	 * Runs its lookups only until a call has set boxedValueInitialized; a missing unboxToJava
	 * method is reported as a DotNetSideException.
	 */
	public static void initializeBoxedValue() {
		if (!boxedValueInitialized) {
			try {
				boxedValue = ClassHelper.forName("System.BoxedValue");
				unboxToJava = boxedValue.getMethod("unboxToJava", unboxParams);
				boxedSByteConstr = getWrappedValueConstructor(
						"System.BoxedSByte", byteParam);
				boxedShortConstr = getWrappedValueConstructor(
						"System.BoxedShort", shortParam);
				boxedIntConstr = getWrappedValueConstructor("System.BoxedInt",
						intParam);
				boxedLongConstr = getWrappedValueConstructor("System.BoxedLong",
						longParam);
				boxedFloatConstr = getWrappedValueConstructor(
						"System.BoxedFloat", floatParam);
				boxedDoubleConstr = getWrappedValueConstructor(
						"System.BoxedDouble", doubleParam);
				boxedCharConstr = getWrappedValueConstructor("System.BoxedChar",
						charParam);
				boxedBoolConstr = getWrappedValueConstructor(
						"System.BoxedBoolean", boolParam);
				// Set only after all eight constructor lookups have returned.
				boxedValueInitialized = true;
			} catch (java.lang.ClassNotFoundException cnfe) {// occurs in
				// Net-to-Java
				// projects and
				// in some Java
				// projects.
				netToJavaProject = true;
				boxedValueInitialized = true;
			} catch (java.lang.NoClassDefFoundError ncdffe) {
				netToJavaProject = true;
				boxedValueInitialized = true;
			} catch (NoSuchMethodException e) {
				throw new DotNetSideException(Messages
						.getString("BOXEDVALUEFACTORY_STATIC"));
			} catch (ExceptionInInitializerError eiie) {
				// A DotNetSideException cause marks a Net-to-Java project; any other cause is
				// rethrown unchanged.
				Throwable t = eiie.getCause();
				if (t != null && t instanceof DotNetSideException) {
					netToJavaProject = true;
				} else
					throw eiie;
			}
		}
	}

	/**
	 * Matches the exact runtime class, e.g. an Integer gives true and a String gives false.
	 */
	public static boolean isBoxable(Object o) {
		initializeBoxedValue();
		if (netToJavaProject)
			return false;
		if (o == null)
			return false;
		else
			return classMap.containsKey(o.getClass());
	}

	/**
	 * Compares the runtime class name, e.g. an object of class System.BoxedInt gives true.
	 */
	public static boolean isBoxedValue(Object o) {
		initializeBoxedValue();
		if (netToJavaProject)
			return false;
		if (o == null)
			return false;
		else
			return boxedClassMap.containsKey(o.getClass().getName());
	}

	public static boolean isSpecialBoxedValue(Object o) {
		initializeBoxedValue();
		if (netToJavaProject)
			return false;
		if (o == null)
			return false;
		else
			return specialBoxedClassMap.contains(o.getClass().getName());
	}

	/**
	 * A null argument passes through as null; otherwise unboxToJava is called on the object with
	 * no arguments.
	 */
	public static Object unbox(Object o) {
		initializeBoxedValue();
		if (o == null) {
			return null;
		} else {
			try {
				return unboxToJava.invoke(o, emptyArgs);
			} catch (InvocationTargetException ite) {
				throw new DotNetSideException(Messages
						.getString("BOXEDVALUEFACTORY_UNBOX_1"), ite);
			} catch (IllegalAccessException iae) {
				throw new DotNetSideException(Messages
						.getString("BOXEDVALUEFACTORY_UNBOX_2"), iae);
			} catch (IllegalArgumentException argException) {
				// retry with a freshly looked-up System.BoxedValue class
				try {
					// The method found here is not cached, so each mismatching call repeats the
					// lookup; if the class is missing, null is returned instead of an exception.
					Method freshUnboxToJava = ClassHelper
							.forName("System.BoxedValue").getMethod("unboxToJava",
							unboxParams);
					return freshUnboxToJava.invoke(o, emptyArgs);
				} catch (java.lang.ClassNotFoundException cnfe) {
					return null;
				} catch (NoSuchMethodException nsme) {
					throw new DotNetSideException(Messages
							.getString("BOXEDVALUEFACTORY_STATIC"));
				} catch (InvocationTargetException ite) {
					throw new DotNetSideException(Messages
							.getString("BOXEDVALUEFACTORY_UNBOX_1"), ite);
				} catch (IllegalAccessException iae) {
					throw new DotNetSideException(Messages
							.getString("BOXEDVALUEFACTORY_UNBOX_2"), iae);
				}
			}
		}
	}

	/**
	 * Example: Integer 5 maps to INT (3), so boxedIntConstr builds a System.BoxedInt from it; a
	 * class not in classMap throws BOX_1 with that class appended.
	 */
	public static Object box(Object o) {
		initializeBoxedValue();
		if (o == null)
			return null;
		else {
			Object result = null;
			// Constructor.newInstance unwraps the wrapper in this array to the primitive parameter
			// the constructor declares.
			Object[] params = { o };
			Integer t = (Integer) classMap.get(o.getClass());
			if (t == null) {
				throw new DotNetSideException(Messages
						.getString("BOXEDVALUEFACTORY_BOX_1")
						+ o.getClass());
			} else {
				try {
					switch (t.intValue()) {
					case BYTE:
						result = boxedSByteConstr.newInstance(params);
						break;
					case SHORT:
						result = boxedShortConstr.newInstance(params);
						break;
					case INT:
						result = boxedIntConstr.newInstance(params);
						break;
					case LONG:
						result = boxedLongConstr.newInstance(params);
						break;
					case FLOAT:
						result = boxedFloatConstr.newInstance(params);
						break;
					case DOUBLE:
						result = boxedDoubleConstr.newInstance(params);
						break;
					case CHAR:
						result = boxedCharConstr.newInstance(params);
						break;
					case BOOL:
						result = boxedBoolConstr.newInstance(params);
						break;
					// Reached only if classMap holds a code outside 1 to 8.
					default:
						throw new DotNetSideException(Messages
								.getString("BOXEDVALUEFACTORY_BOX_2")
								+ t.intValue());
					}
					return result;

				} catch (InvocationTargetException ite) {
					throw new DotNetSideException(Messages
							.getString("BOXEDVALUEFACTORY_BOX_5"), ite);
				} catch (IllegalAccessException iae) {
					throw new DotNetSideException(Messages
							.getString("BOXEDVALUEFACTORY_BOX_6"), iae);
				} catch (InstantiationException ie) {
					throw new DotNetSideException(Messages
							.getString("BOXEDVALUEFACTORY_BOX_7"), ie);
				}

			}
		}
	}
}
