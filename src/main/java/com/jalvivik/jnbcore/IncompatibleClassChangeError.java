/*
 * Lets bridge code throw its own class-change error while Java code can still catch it as
 * java.lang.IncompatibleClassChangeError.
 */
package com.jalvivik.jnbcore;

/**
 * The jnbcore counterpart of java.lang.IncompatibleClassChangeError.
 */
public class IncompatibleClassChangeError extends java.lang.IncompatibleClassChangeError
{
	public IncompatibleClassChangeError(String message)
	{
		super(message);
	}
}
