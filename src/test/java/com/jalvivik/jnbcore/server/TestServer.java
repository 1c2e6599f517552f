package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.server.binary.BinaryServer;

import dotnetside.JavaSideClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * A BinaryServer made by JavaSideServer from the example properties (with the given ones on top)
 * on a free port, serving on its own thread.
 */
final class TestServer implements AutoCloseable
{
	final int port;
	final BinaryServer server;
	private final Thread thread;

	TestServer(String... keysAndValues) throws Exception
	{
		port = freePort();
		server = JavaSideServer.create(propsFile(port, keysAndValues));
		thread = new Thread(() -> {
			try
			{
				server.start();
			}
			catch (ServerException e)
			{
				throw new IllegalStateException(e);
			}
		}, "test server");
		thread.start();
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * @return A copy of the example property file with javaSide.port and the given properties set.
	 */
	static String propsFile(int port, String... keysAndValues) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(Path.of("javaSide.properties")))
		{
			p.load(in);
		}
		p.setProperty("javaSide.port", String.valueOf(port));
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		Path file = Files.createTempFile("javaSide", ".properties");
		file.toFile().deleteOnExit();
		try (OutputStream out = Files.newOutputStream(file))
		{
			p.store(out, null);
		}
		return file.toString();
	}

	/**
	 * Connects, retrying while the server does not listen yet.
	 */
	<T> T connect(Callable<T> connection) throws Exception
	{
		for (int i = 0;; i++)
		{
			try
			{
				return connection.call();
			}
			catch (ConnectException e)
			{
				if (i == 200)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	JavaSideClient client() throws Exception
	{
		return client("127.0.0.1");
	}

	JavaSideClient client(String host) throws Exception
	{
		return connect(() -> new JavaSideClient(host, port));
	}

	/**
	 * Stops the server and waits for start() to return.
	 */
	public void close() throws Exception
	{
		server.stop();
		thread.join(10000);
		if (thread.isAlive())
			throw new IllegalStateException("The server did not stop");
	}
}
