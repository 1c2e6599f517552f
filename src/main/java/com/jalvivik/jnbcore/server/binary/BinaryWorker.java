package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.net.ssl.SSLException;

// NOTE: The Worker stops handling a client
// upon receiving a SocketException (the connection is shut down or reset)
// or a timeout.
final class BinaryWorker implements Runnable, DebugConstants, MessageKeys {
	static final byte[] EOL = { (byte) '\r', (byte) '\n' };

	BinaryServer binaryServer;

	private Socket socket; // the socket we are listening for requests on, once
							// a client connects.

	private boolean isStopped = false;

	private static Class sslExceptionClass; // if not null, then we should check for exceptions in {@link handleClient()} of the given type.
	static
	{
		try {
			sslExceptionClass = Class.forName("javax.net.ssl.SSLException");
		} catch (ClassNotFoundException e) {
			sslExceptionClass = null;
		}
	}
	BinaryWorker(BinaryServer binaryServer) {
		this.binaryServer = binaryServer;
		this.socket = null;
	}

	synchronized void setSocket(Socket socket) throws ServerException {
		this.socket = socket;
		try {
			socket.setTcpNoDelay(binaryServer.noDelay);
		} catch (SocketException se) {
			throw new ServerException("SocketException: " + se.getMessage());
		}
		notify();
	}
	
	synchronized void stopWorker() {
		isStopped = true;
		notify();
	}

	public synchronized void run() {
		// listen for a socket
		do {
			if (socket == null) {
				try {
					wait();
				} catch (InterruptedException ie) {
					continue;
				}
			}
			if (isStopped)
				return;

			try {
				handleClient();
			} catch (Exception e) {
				System.out.println(Messages
						.getString("BINARYWORKER_RUN_1"));
				System.out.println(Messages
						.getString("BINARYWORKER_RUN_2"));
				System.out.println();
				e.printStackTrace();
			}

			// the socket closing will disconnect the client, we assume.
			// so set this to null and put ourself on the queue of waiting
			// workers.
			socket = null;
			Vector threads = binaryServer.threads;
			synchronized (threads) {
				if (threads.size() < binaryServer.workers) {
					threads.addElement(this);
					threads.notify();
				} else {
					// the pool of idle workers is full; let this thread end.
					break;
				}
			}
		} while (true);
	}

	// handle a connected client. once the client has disconnected,
	// return and this thread will go back and listen again for another socket.
	void handleClient() throws IOException {
		InputStream is = new BufferedInputStream(socket.getInputStream(), 4096);
		OutputStream os = new BufferedOutputStream(socket.getOutputStream(),
				4096);
		boolean errorFromTrustManager = false;
		try {
			// set up TCP level timeout and nodelay flag.
			socket.setSoTimeout(binaryServer.timeout);
			socket.setTcpNoDelay(binaryServer.noDelay);
			
			// loop handling client requests.
			do {
				BinaryRequestHandler requestHandler = new BinaryRequestHandler(
						binaryServer);
				requestHandler.handleRequest(is, os);
				os.flush();
			} while (true);
		} 
		catch (SocketException se) {
			// reset connection or shutdown, ignore
		} 
		catch (InterruptedIOException iioe) {
			// timeout occurred, ignore
		} catch (Exception e) {
			if (sslExceptionClass != null && e.getClass().equals(sslExceptionClass))
			{
				//will check its specific cause
				Throwable cause = e.getCause();
				while (cause != null) {
					if (cause instanceof SSLException)
						cause = cause.getCause();
					else
						break;
				}
				if (cause != null 
						&& (cause instanceof SocketException))
					return;									
				else 
				{					
					Throwable reported = (cause != null) ? cause : e;
					System.err.println(Messages.getString("BINARYWORKER_HANDLECLIENT_1"));
					System.err.println(Messages.getString("BINARYWORKER_HANDLECLIENT_2") + " " + reported.getClass().getName() + ": " + reported.getMessage());
					errorFromTrustManager = true;
				}
			}
			// not expecting this.
			else
			{
				System.out.println(Messages.getString("BINARYWORKER_HANDLECLIENT_3"));
				e.printStackTrace();
			}

		} finally {
			try {
				try {
					os.flush();
				} finally {
					socket.close();
				}
			} catch (SocketException se) {
				// ignore
			} 
			catch (Exception e)
			{
				if (sslExceptionClass != null && e.getClass().equals(sslExceptionClass))
				{

					Throwable cause = e.getCause();
					if ((cause != null) && (cause instanceof SocketException))
						return;

					Throwable cause1 = (cause != null) ? cause.getCause() : null;
					if ((cause1 != null) && (cause1 instanceof SocketException))
						return;

					if (!errorFromTrustManager)
					{
						Throwable reported = (cause != null) ? cause : e;
						System.err.println(Messages.getString("BINARYWORKER_HANDLECLIENT_1"));
						System.err.println(Messages.getString("BINARYWORKER_HANDLECLIENT_2") + " " + reported.getClass().getName() + ": " + reported.getMessage());

					}
				}
			}
			// ignore on socket close
		}
	}
}
