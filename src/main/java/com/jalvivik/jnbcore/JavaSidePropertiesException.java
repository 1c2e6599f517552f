package com.jalvivik.jnbcore;

/**
 * Thrown when the bridge properties are missing or invalid.
 */
public class JavaSidePropertiesException extends Exception
{
	public JavaSidePropertiesException(String message)
	{
		super(message);
	}
}
