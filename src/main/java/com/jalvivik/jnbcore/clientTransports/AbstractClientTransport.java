package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A client transport carries one request to the .NET side and brings back its response. A
 * socket-based transport connects in open().
 */
public abstract class AbstractClientTransport
{
	protected Socket theSocket;
	protected boolean isOpened = false;

	/**
	 * @return true if the transport talks over a socket.
	 */
	public abstract boolean isSocketBased();

	/**
	 * Connects to the .NET side.
	 */
	public void open(String host, int port) throws ClientTransportException
	{
		connect(host, port);
	}

	/**
	 * Connects to the .NET side; hostName names the local host to the other side and is not
	 * needed to connect.
	 */
	public void open(String host, int port, String hostName) throws ClientTransportException
	{
		connect(host, port);
	}

	private void connect(String host, int port) throws ClientTransportException
	{
		try
		{
			theSocket = new Socket(host, port);
			theSocket.setTcpNoDelay(true);
			isOpened = true;
		}
		catch (IOException ioe)
		{
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_OPEN") + " " + host + ":" + port, ioe);
		}
	}

	/**
	 * Closes the connection, if any.
	 */
	public void close()
	{
		isOpened = false;
		try
		{
			if (theSocket != null)
				theSocket.close();
		}
		catch (IOException ioe)
		{
		}
	}

	public abstract void sendRequest(ByteArrayOutputStream request, String channelIdString) throws ClientTransportException;

	public abstract ByteArrayInputStream getResponse() throws ClientTransportException;

	/**
	 * Turns compression off for this transport.
	 */
	public abstract void dontCompress();
}
