package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.server.binary.BinaryServer;

/**
 * Starts the Java side for the .NET side: reads the bridge properties from the file named on the
 * command line and serves requests with a BinaryServer until the process ends.
 * <p>
 * Usage: java ... com.jalvivik.jnbcore.server.JavaSideServer javaSide.properties
 */
public final class JavaSideServer
{
	private JavaSideServer()
	{
	}

	/**
	 * Reads the property file and makes the server, not yet started.
	 */
	public static BinaryServer create(String propsFile) throws JavaSidePropertiesException, ServerException
	{
		JavaSideProperties.setPropsFile(propsFile);
		return new BinaryServer(JavaSideProperties.getInstance());
	}

	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("Usage: java com.jalvivik.jnbcore.server.JavaSideServer <properties file>");
			System.exit(2);
		}
		try
		{
			create(args[0]).start();
		}
		catch (JavaSidePropertiesException | ServerException e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
