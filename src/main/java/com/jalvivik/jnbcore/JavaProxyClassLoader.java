package com.jalvivik.jnbcore;

/**
 * The class loader that defines the classes the bridge generates at run time (override classes
 * and reified abstract classes). Its parent is the loader of the bridge, so the generated classes
 * see the classes they extend; a class it defined is found again by name through loadClass.
 */
class JavaProxyClassLoader extends ClassLoader
{
	private static JavaProxyClassLoader theInstance;

	private JavaProxyClassLoader(ClassLoader parent)
	{
		super(parent);
	}

	static synchronized JavaProxyClassLoader instance()
	{
		if (theInstance == null)
		{
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			theInstance = new JavaProxyClassLoader(parent != null ? parent : JavaProxyClassLoader.class.getClassLoader());
		}
		return theInstance;
	}

	/**
	 * Defines a class from its class-file bytes.
	 */
	synchronized Class generateClass(String name, byte[] bytes, int offset, int length)
	{
		return defineClass(name, bytes, offset, length);
	}
}
