package com.jalvivik.jnbcore;

/**
 * Implemented by the generated classes that wrap a Java value (string, array, enum) as a .NET
 * object.
 */
public interface DotNetWrapper
{
	/**
	 * @return The wrapped Java value.
	 */
	Object getWrappedValue();
}
