package com.jalvivik.jnbcore;

/**
 * Writes the bridge's log messages to the standard error stream.
 */
public class Logging
{
	private Logging()
	{
	}

	public static void logMessage(String message)
	{
		System.err.println(message);
	}
}
