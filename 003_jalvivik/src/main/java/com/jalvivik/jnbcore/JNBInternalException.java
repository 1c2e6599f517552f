package com.jalvivik.jnbcore;

/**
 * An internal failure of the callback machinery; the listener that meets it ends.
 */
class JNBInternalException extends RuntimeException
{
	JNBInternalException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
