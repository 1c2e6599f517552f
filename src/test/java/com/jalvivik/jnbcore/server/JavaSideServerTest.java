package com.jalvivik.jnbcore.server;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.Messages;

import dotnetside.JavaSideClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;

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
			try (TestServer s = new TestServer("dotNetSide.ipWhitelist", "192.0.2.*;::2"); JavaSideClient c = s.client(host))
			{
				assertThrows(IOException.class, () -> c.callStatic("java.lang.Integer", "toBinaryString", INT, 2));
			}
		}
	}
}
