package com.jalvivik.jnbcore;

/**
 * An internal failure while examining Java classes for the proxy tool.
 */
public class InternalException extends Exception
{
	public InternalException(String message)
	{
		super(message);
	}
}
