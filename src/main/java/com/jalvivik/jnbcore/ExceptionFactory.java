package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Turns an exception thrown on the .NET side into a Java exception.
 */
public class ExceptionFactory
{
	private ExceptionFactory()
	{
	}

	/**
	 * Throws the Java proxy of the .NET exception, made with its (marker, String, long)
	 * constructor; where no proxy class exists, throws a DotNetSideException naming the .NET
	 * type and message. Never returns.
	 * @param objMap The table of live proxies, where the exception's proxy is recorded.
	 */
	public static void throwException(JNBException e, Hashtable objMap)
	{
		Class proxyClass = DotNetObjectBase.proxyClass(e.getDotNetType());
		if (proxyClass != null && e.getObjID() != 0)
			throw DotNetObjectBase.makeProxy(e.getDotNetType(), e.getObjID(), proxyClass);
		throw new DotNetSideException(e.getDotNetType() + ": " + e.getMessage());
	}
}
