package com.jalvivik.jnbcore;

/**
 * The jnbcore counterpart of java.io.FileNotFoundException.
 */
public class FileNotFoundException extends Exception
{
	public FileNotFoundException(String message)
	{
		super(message);
	}
}
