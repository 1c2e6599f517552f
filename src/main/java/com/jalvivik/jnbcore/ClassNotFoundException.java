package com.jalvivik.jnbcore;

/**
 * The jnbcore counterpart of java.lang.ClassNotFoundException, thrown when a class cannot be found by name.
 */
public class ClassNotFoundException extends Exception
{
	public ClassNotFoundException(String message)
	{
		super(message);
	}
}
