package com.jalvivik.jnbcore.server;

/**
 * A Java-side server that serves requests from the .NET side until it is stopped.
 */
public interface Server
{
	/**
	 * Serves requests; returns once the server has been stopped.
	 */
	void start() throws ServerException;

	void stop();
}
