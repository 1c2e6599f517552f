package com.jalvivik.jnbcore;

/**
 * A jar file could not be scanned; carries the failure that aborted the scan.
 */
public class JarFileLoadException extends Exception
{
	public JarFileLoadException(Throwable cause)
	{
		super(cause.toString(), cause);
	}
}
