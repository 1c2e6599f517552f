package com.jalvivik.jnbcore.clientTransports;

/**
 * A failure to send a request to the .NET side or to read its response.
 */
public class ClientTransportException extends Exception
{
	public ClientTransportException(String message)
	{
		super(message);
	}

	public ClientTransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
