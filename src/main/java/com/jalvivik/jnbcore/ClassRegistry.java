package com.jalvivik.jnbcore;

import java.lang.reflect.Modifier;

/**
 * Finds Java classes by name for the proxy tool: first through the given loader, then through
 * the classes the bridge generated at run time; and gives the request handler the class to
 * construct.
 */
public class ClassRegistry
{
	private ClassRegistry()
	{
	}

	public static Class getClass(String name, ClassLoader loader) throws java.lang.ClassNotFoundException
	{
		try
		{
			return Class.forName(name, false, loader);
		}
		catch (java.lang.ClassNotFoundException e)
		{
			return JavaProxyClassLoader.instance().loadClass(name);
		}
	}

	/**
	 * @return The class to construct for c: for an abstract class, its concrete subclass made at
	 * run time (ReifiedAbstractClass); otherwise c.
	 */
	public static Class instantiable(Class c)
	{
		if (Modifier.isAbstract(c.getModifiers()) && !c.isInterface())
			return ReifiedAbstractClass.getClass(c);
		return c;
	}
}
