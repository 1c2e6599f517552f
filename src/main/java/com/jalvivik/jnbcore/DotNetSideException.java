package com.jalvivik.jnbcore;

/**
 * A failure of the bridge itself (configuration, connection, conversion), as opposed to an
 * exception thrown by .NET code.
 */
public class DotNetSideException extends RuntimeException
{
	public DotNetSideException(String message)
	{
		super(message);
	}

	public DotNetSideException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
