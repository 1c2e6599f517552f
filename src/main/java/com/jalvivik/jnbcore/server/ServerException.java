package com.jalvivik.jnbcore.server;

/**
 * The Java-side server could not be configured or started.
 */
public class ServerException extends Exception
{
	public ServerException(String message)
	{
		super(message);
	}
}
