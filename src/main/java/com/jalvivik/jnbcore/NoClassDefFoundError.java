package com.jalvivik.jnbcore;

/**
 * The jnbcore counterpart of java.lang.NoClassDefFoundError, thrown when a class needed by another cannot be loaded.
 */
public class NoClassDefFoundError extends Error
{
	public NoClassDefFoundError(String message)
	{
		super(message);
	}
}
