/*
 * Checks that TcpClientTransport carries a large request and its reply intact through a local echo
 * peer. The peer runs on another thread through CompletableFuture: it reads one frame, writes it
 * back and hands the request to the test, so both directions are compared with the bytes that were
 * sent.
 */
package com.jalvivik.jnbcore.clientTransports;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class TcpClientTransportTest
{
	@Test
	void largeMessagesThatDoNotCompressTravelWhole() throws Exception
	{
		byte[] noise = new byte[300000];
		// A fixed seed gives the same 300000 bytes on every run, and random bytes gain little or
		// nothing from compression, the case named by the test.
		new Random(7).nextBytes(noise);
		// Port 0 lets the system choose a free port, which getLocalPort hands to open; the socket
		// is bound from here on, so the client's connect is queued until accept runs.
		try (ServerSocket peer = new ServerSocket(0))
		{
			// the peer sends back what it got, compressed as well
			CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
				try (Socket s = peer.accept())
				{
					byte[] request = new DotNetDataInputStream(s.getInputStream()).readFrame();
					new DotNetDataOutputStream(s.getOutputStream()).writeFrame(request, true);
					return request;
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			TcpClientTransport t = new TcpClientTransport();
			t.open("127.0.0.1", peer.getLocalPort());
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(noise);
			t.sendRequest(request, null);
			assertArrayEquals(noise, t.getResponse().readAllBytes());
			assertArrayEquals(noise, got.get());
			t.close();
		}
	}
}
