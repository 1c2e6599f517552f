/*
 * Tests JavaSideServer start-up and lifetime. A server made from the example properties answers
 * and stops listening on close; a non-numeric property or a taken port raises ServerException with
 * the matching message; the IP whitelist decides whether a loopback client is served; and a client
 * that resets during a call leaves no socket open. openSockets counts the process's open sockets
 * through /proc/self/fd, so the last test needs a Linux-style /proc.
 */
package com.jalvivik.jnbcore.server;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import dotnetside.JavaSideClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class JavaSideServerTest
{
	private static final String[] INT = { "int" };

	@Test
	void startsFromTheExamplePropertiesAndStops() throws Exception
	{
		TestServer s = new TestServer();
		try (JavaSideClient c = s.client())
		{
			assertEquals("ff", c.callStatic("java.lang.Integer", "toHexString", INT, 255));
		}
		s.close();
		// After close nothing listens on the port, so a new connection is refused.
		assertThrows(ConnectException.class, () -> new JavaSideClient("127.0.0.1", s.port));
	}

	@Test
	void badNumberFailsWithItsMessage() throws Exception
	{
		ServerException e = assertThrows(ServerException.class,
				() -> JavaSideServer.create(TestServer.propsFile(TestServer.freePort(), "javaSide.workers", "five")));
		assertEquals(Messages.getString("BINARYSERVER_CONSTRUCTOR_2"), e.getMessage());
		assertTrue(e.getMessage().contains("javaSide.workers"));
	}

	@Test
	void portInUseFails() throws Exception
	{
		try (ServerSocket busy = new ServerSocket(0))
		{
			String file = TestServer.propsFile(busy.getLocalPort());
			// busy holds the port, so create succeeds but start cannot bind it.
			ServerException e = assertThrows(ServerException.class, () -> JavaSideServer.create(file).start());
			assertTrue(e.getMessage().startsWith(Messages.getString("BINARYSERVER_START_1")), e.getMessage());
		}
	}

	@Test
	void onlyWhitelistedAddressesAreServed() throws Exception
	{
		for (String host : new String[] { "127.0.0.1", "::1" })
		{
			// Both loopback addresses are on the default list.
			try (TestServer s = new TestServer(); JavaSideClient c = s.client(host))
			{
				assertEquals("10", c.callStatic("java.lang.Integer", "toBinaryString", INT, 2));
			}
			// 192.0.2.*;::2 matches neither loopback address; the connection is made, but the
			// first call fails.
			try (TestServer s = new TestServer("dotNetSide.ipWhitelist", "192.0.2.*;::2"); JavaSideClient c = s.client(host))
			{
				assertThrows(IOException.class, () -> c.callStatic("java.lang.Integer", "toBinaryString", INT, 2));
			}
		}
	}

	@Test
	void socketOfAClientThatResetsIsClosed() throws Exception
	{
		try (TestServer s = new TestServer())
		{
			Socket socket = s.connect(() -> new Socket("127.0.0.1", s.port));
			CallArgs request = BinaryFormatter.newCallArgs();
			request.setArg("op", "call");
			request.setArg("type", "java.lang.Thread");
			request.setArg("method", "sleep");
			request.setArg("types", new String[] { "long" });
			request.setArg("args", new Object[] { 500L });
			// The 500 ms sleep keeps the server busy, and the 200 ms pause lets the request arrive
			// and the call start before the reset.
			new DotNetDataOutputStream(socket.getOutputStream()).writeFrame(BinaryFormatter.serialize(request), true);
			Thread.sleep(200);
			long open = openSockets();
			// the client leaves with a reset while the server is busy: its reply cannot be sent
			socket.setSoLinger(true, 0);
			socket.close();
			// open counts both ends of the loopback connection, the client's socket and the
			// server's accepted one, so closing both lowers it by 2; the loop polls up to 300
			// times at 10 ms.
			for (int i = 0; i < 300 && openSockets() != open - 2; i++)
				Thread.sleep(10);
			assertEquals(open - 2, openSockets());
		}
	}

	static long openSockets() throws IOException
	{
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd")))
		{
			return fds.filter(fd -> {
				try
				{
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				}
				catch (IOException e)
				{
					return false; // closed meanwhile
				}
			}).count();
		}
	}
}
