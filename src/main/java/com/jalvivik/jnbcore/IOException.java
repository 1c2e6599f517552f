package com.jalvivik.jnbcore;

/**
 * An I/O failure of the bridge, either with its own message or wrapping a java.io.IOException.
 */
public class IOException extends java.io.IOException
{
	public IOException(String message)
	{
		super(message);
	}

	public IOException(java.io.IOException cause)
	{
		super(cause.getMessage(), cause);
	}
}
