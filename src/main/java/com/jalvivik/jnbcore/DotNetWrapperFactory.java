package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;

/**
 * Wraps Java strings, arrays and enums as .NET objects: instances of the System.DotNetString,
 * System.DotNetArray and System.DotNetEnum classes of the proxy jar, found by name at run time.
 */
class DotNetWrapperFactory
{
	private DotNetWrapperFactory()
	{
	}

	static Object makeDotNetString(String s)
	{
		return make("System.DotNetString", String.class, s);
	}

	static Object makeDotNetArray(Object a)
	{
		return make("System.DotNetArray", Object.class, a);
	}

	static Object makeDotNetEnum(Object e)
	{
		return make("System.DotNetEnum", Object.class, e);
	}

	private static Object make(String className, Class paramType, Object value)
	{
		try
		{
			return ClassHelper.forName(className).getConstructor(new Class[] { paramType }).newInstance(new Object[] { value });
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getTargetException();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new DotNetSideException("No " + className + " could be made", cause);
		}
		catch (ReflectiveOperationException e)
		{
			throw new DotNetSideException("No " + className + " could be made", e);
		}
	}
}
