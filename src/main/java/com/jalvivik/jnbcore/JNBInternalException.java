package com.jalvivik.jnbcore;

/**
 * A failure of the callback machinery itself; the listener that meets it ends.
 */
class JNBInternalException extends RuntimeException
{
	JNBInternalException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
