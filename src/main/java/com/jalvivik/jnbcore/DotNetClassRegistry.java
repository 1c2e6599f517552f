package com.jalvivik.jnbcore;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the proxy generators know about the jar being built: the proxies present in it, the
 * superclass chain and the by-value code of each .NET type. A new jar starts with an empty
 * registry (reset).
 */
class DotNetClassRegistry
{
	private static HashSet present = new HashSet();
	private static Hashtable superclassChains = new Hashtable();
	private static Hashtable byValueCodes = new Hashtable();

	private DotNetClassRegistry()
	{
	}

	static synchronized void reset()
	{
		present.clear();
		superclassChains.clear();
		byValueCodes.clear();
	}

	/**
	 * @return Whether the jar being built holds the named class, registered by setPresent or put
	 *         into the jar's class map (the boxed values and wrappers).
	 */
	static synchronized boolean isPresent(String name)
	{
		return present.contains(name)
				|| (ProxyJarFile.staticClassMap != null && ProxyJarFile.staticClassMap.containsKey(name));
	}

	static synchronized void setPresent(String name)
	{
		present.add(name);
	}

	/**
	 * @return The names that are in the jar being built or that the runtime already has (the
	 *         marker interfaces), in their order; the others are dropped.
	 */
	static String[] filterClasses(String[] names)
	{
		Vector kept = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			if (isPresent(names[i]))
				kept.add(names[i]);
			else
			{
				try
				{
					Class.forName(names[i], false, DotNetClassRegistry.class.getClassLoader());
					kept.add(names[i]);
				}
				catch (java.lang.ClassNotFoundException e)
				{
					// neither generated nor on the runtime's class path
				}
			}
		}
		return (String[]) kept.toArray(new String[kept.size()]);
	}

	/**
	 * @param chain The Java names of the superclasses of the type, nearest first.
	 */
	static synchronized void setSuperclassChain(String name, String[] chain)
	{
		superclassChains.put(name, chain);
	}

	/**
	 * @return The nearest superclass of the named type that is present in the jar; where none is,
	 *         DotNetObjectBase, the base of every proxy.
	 */
	static synchronized String getSubstituteProxy(String parent, String name)
	{
		String[] chain = (String[]) superclassChains.get(name);
		for (int i = 0; chain != null && i < chain.length; i++)
			if (isPresent(chain[i]))
				return chain[i];
		return DotNetObjectBase.class.getName();
	}

	static synchronized void setByValueCode(String name, int code)
	{
		byValueCodes.put(name, Integer.valueOf(code));
	}

	/**
	 * @return The class of the given name (a proxy or a Class.getName form such as "[I").
	 * @exception DotNetSideException If there is no such class.
	 */
	static Class getClass(String name)
	{
		try
		{
			return ClassHelper.forName(name);
		}
		catch (java.lang.ClassNotFoundException e)
		{
			throw new DotNetSideException("No class " + name, e);
		}
	}
}
