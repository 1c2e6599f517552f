package com.jalvivik.jnbcore;

/**
 * The jnbcore counterpart of java.lang.UnsupportedClassVersionError, naming the class.
 */
public class UnsupportedClassVersionError extends java.lang.UnsupportedClassVersionError
{
	public UnsupportedClassVersionError(String message)
	{
		super(message);
	}
}
