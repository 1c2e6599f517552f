package com.jalvivik.jnbcore;

/**
 * Finds Java classes by name for the proxy tool: first through the given loader, then through
 * the classes the bridge generated at run time.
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
}
