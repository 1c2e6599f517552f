/*
 * Gives reflective tests a dispatcher that logs each access by name before doing it. Every typed
 * getter and setter goes through the private get or set helper, and invoke logs in the same way.
 * All of them append to the one static calls list, so its order is the order of the calls across
 * the whole JVM.
 */
package com.jalvivik.jnbcore.server.surrogate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The Dispatcher of this package, which SurrogateDispatcher forwards to: it records each call by
 * name and does the access.
 */
public class Dispatcher
{
	/**
	 * Nothing here clears this list, so entries build up across tests until a test clears it or
	 * reads only the entries it added.
	 */
	public static final List<String> calls = new ArrayList<String>();

	/**
	 * Has one public field of each primitive type plus an Object field, so every typed accessor
	 * pair has a field to act on; for example, join("a", 2) returns "a2".
	 */
	public static class Target
	{
		public int i;
		public short s;
		public long l;
		public float f;
		public double d;
		public char c;
		public byte b;
		public boolean z;
		public Object o;

		public String join(String a, int n)
		{
			return a + n;
		}
	}

	/**
	 * The name is logged before the call, so a call that throws still leaves its entry;
	 * Method.invoke wraps an exception from the called method in InvocationTargetException, which
	 * is passed on.
	 */
	public static Object invoke(Method m, Object target, Object[] args) throws Exception
	{
		calls.add("invoke");
		return m.invoke(target, args);
	}

	/**
	 * Field.get boxes a primitive value, so getIntField on Target.i returns an Integer and not an
	 * int.
	 */
	private static Object get(String call, Field f, Object target) throws Exception
	{
		calls.add(call);
		return f.get(target);
	}

	/**
	 * Each typed setter autoboxes its primitive argument here, and Field.set unwraps it again; a
	 * value that does not fit the field makes Field.set throw after the name is already logged.
	 */
	private static void set(String call, Field f, Object target, Object value) throws Exception
	{
		calls.add(call);
		f.set(target, value);
	}

	public static Object getIntField(Field f, Object t) throws Exception { return get("getIntField", f, t); }
	public static void setIntField(Field f, Object t, int v) throws Exception { set("setIntField", f, t, v); }
	public static Object getShortField(Field f, Object t) throws Exception { return get("getShortField", f, t); }
	public static void setShortField(Field f, Object t, short v) throws Exception { set("setShortField", f, t, v); }
	public static Object getLongField(Field f, Object t) throws Exception { return get("getLongField", f, t); }
	public static void setLongField(Field f, Object t, long v) throws Exception { set("setLongField", f, t, v); }
	public static Object getFloatField(Field f, Object t) throws Exception { return get("getFloatField", f, t); }
	public static void setFloatField(Field f, Object t, float v) throws Exception { set("setFloatField", f, t, v); }
	public static Object getDoubleField(Field f, Object t) throws Exception { return get("getDoubleField", f, t); }
	public static void setDoubleField(Field f, Object t, double v) throws Exception { set("setDoubleField", f, t, v); }
	public static Object getCharField(Field f, Object t) throws Exception { return get("getCharField", f, t); }
	public static void setCharField(Field f, Object t, char v) throws Exception { set("setCharField", f, t, v); }
	public static Object getByteField(Field f, Object t) throws Exception { return get("getByteField", f, t); }
	public static void setByteField(Field f, Object t, byte v) throws Exception { set("setByteField", f, t, v); }
	public static Object getBooleanField(Field f, Object t) throws Exception { return get("getBooleanField", f, t); }
	public static void setBooleanField(Field f, Object t, boolean v) throws Exception { set("setBooleanField", f, t, v); }
	public static Object getField(Field f, Object t) throws Exception { return get("getField", f, t); }
	public static void setField(Field f, Object t, Object v) throws Exception { set("setField", f, t, v); }
}
