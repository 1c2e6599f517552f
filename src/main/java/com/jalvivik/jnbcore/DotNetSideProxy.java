/*
 * Turns each bridge operation into one request holding "op" plus named arguments, serializes it
 * with BinaryFormatter and sends it over the calling thread's transport. transport() creates that
 * transport lazily on the thread's first call. A reply carrying "exception" is rethrown as that
 * JNBException; otherwise its "result" is converted to Java while answeringServer points at this
 * proxy. Transport, serialization and I/O failures discard the thread's transport and are rethrown
 * as DotNetSideException. The public methods only pick the op name and the argument keys.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.AbstractClientTransport;
import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;

import java.io.ByteArrayOutputStream;

/**
 * The connection to one named .NET host. Each calling thread gets its own transport, so a thread
 * that blocks in a call (a callback listener waiting for .NET) does not hold up the others.
 */
class DotNetSideProxy implements IDotNetSideProxy
{
	private final String serverType;
	private final String host;
	private final int port;
	private final String name;
	/**
	 * Holds one transport per thread; an entry stays until a failed call in that thread removes
	 * it.
	 */
	private final ThreadLocal<AbstractClientTransport> transports = new ThreadLocal<AbstractClientTransport>();

	DotNetSideProxy(String serverType, String host, int port, String name)
	{
		this.serverType = serverType;
		this.host = host;
		this.port = port;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	private AbstractClientTransport transport() throws ClientTransportException
	{
		AbstractClientTransport transport = transports.get();
		// The type is matched case-insensitively, so "TCP" also selects TCP. Only TCP uses host
		// and port. Any other value throws before anything is stored, so the next call fails the
		// same way.
		if (transport == null)
		{
			if ("sharedmem".equalsIgnoreCase(serverType))
			{
				try
				{
					transport = new SharedMemClientTransport();
				}
				catch (JavaSidePropertiesException e)
				{
					// Rewrapped so that call's catch treats a properties failure like any other
					// transport failure.
					throw new ClientTransportException(e.getMessage(), e);
				}
			}
			else if ("tcp".equalsIgnoreCase(serverType))
			{
				transport = new TcpClientTransport();
				transport.open(host, port);
			}
			else
				throw new DotNetSideException("Unknown dotNetSide.serverType: " + serverType);
			// Reached only after open succeeds, so a failed connect leaves nothing cached and the
			// next call retries.
			transports.set(transport);
		}
		return transport;
	}

	/**
	 * Sends one request and returns its result, converted to Java.
	 */
	private Object call(String op, Object[] keysAndValues) throws JNBException
	{
		CallArgs request = BinaryFormatter.newCallArgs();
		request.setArg("op", op);
		// Entries are read in pairs: {"id", 7L, "method", "M"} sets id to 7 and method to "M".
		for (int i = 0; i < keysAndValues.length; i += 2)
			request.setArg((String) keysAndValues[i], keysAndValues[i + 1]);
		CallArgs reply;
		try
		{
			AbstractClientTransport transport = transport();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(BinaryFormatter.serialize(request));
			transport.sendRequest(bytes, name);
			reply = BinaryFormatter.deserialize(transport.getResponse().readAllBytes());
		}
		catch (ClientTransportException | SerializationException | java.io.IOException e)
		{
			// A broken connection is dropped, so the next call of this thread connects again.
			AbstractClientTransport transport = transports.get();
			transports.remove();
			if (transport != null)
				transport.close();
			throw new DotNetSideException(e.getMessage(), e);
		}
		// The exception is checked before the result is looked at, so a reply with an exception
		// never returns a value.
		JNBException exception = (JNBException) reply.getArg("exception");
		if (exception != null)
			throw exception;
		// Cleared in finally, so a conversion failure does not leave this proxy set for the
		// thread.
		DotNetObjectBase.answeringServer.set(this);
		try
		{
			return DotNetObjectBase.convertObjToJava(reply.getArg("result"), null);
		}
		finally
		{
			DotNetObjectBase.answeringServer.remove();
		}
	}

	public void poll() throws JNBException
	{
		// Sends only the "op" argument; any result is discarded.
		call("poll", new Object[0]);
	}

	public long construct(String type, String[] types, Object[] args) throws JNBException
	{
		// The reply's result is taken as a Long holding the new object's id.
		return ((Long) call("construct", new Object[] { "type", type, "types", types, "args", args })).longValue();
	}

	public void voidVirtualCall(long objID, String method, String[] types, Object[] args) throws JNBException
	{
		// Uses the same "virtualCall" request and drops the result.
		objectVirtualCall(objID, method, types, args);
	}

	public Object objectVirtualCall(long objID, String method, String[] types, Object[] args) throws JNBException
	{
		return call("virtualCall", new Object[] { "id", Long.valueOf(objID), "method", method, "types", types, "args", args });
	}

	public void voidStaticCall(String type, String method, String[] types, Object[] args) throws JNBException
	{
		objectStaticCall(type, method, types, args);
	}

	public boolean booleanStaticCall(String type, String method, String[] types, Object[] args) throws JNBException
	{
		return ((Boolean) objectStaticCall(type, method, types, args)).booleanValue();
	}

	public Object objectStaticCall(String type, String method, String[] types, Object[] args) throws JNBException
	{
		return call("staticCall", new Object[] { "type", type, "method", method, "types", types, "args", args });
	}

	public Object getObjectInstanceProperty(long objID, String property, String propertyType, String[] types, Object[] args) throws JNBException
	{
		return call("getProperty", new Object[] { "id", Long.valueOf(objID), "property", property, "propertyType", propertyType, "types", types, "args", args });
	}

	public void release(long objID) throws JNBException
	{
		call("release", new Object[] { "id", Long.valueOf(objID) });
	}
}
