/*
 * STAND-IN: this is not the .NET side. It plays the .NET side's part in Java calls of .NET code:
 * it takes the calls queued on a Java CallbackDispatcher and answers them from a small .NET-side
 * implementation (Java code standing for the .NET code).
 */
package dotnetside;

import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;

import java.util.List;
import java.util.Vector;

/**
 * Takes the calls of one dispatcher on its own connection and thread until closed. A call is
 * answered with what the implementation returns; an exception it throws goes back through
 * endCallbackException: a Java exception object that .NET throws (Thrown), or a .NET exception
 * (JNBException).
 */
public class CallbackLoop implements AutoCloseable
{
	/**
	 * The .NET code: answers one call; it may call Java through client (on the loop's thread).
	 */
	public interface Implementation
	{
		Object invoke(JavaSideClient client, String method, String[] types, Object[] args) throws Exception;
	}

	/**
	 * The .NET code throws a Java exception object (the .NET proxy of a Java exception).
	 */
	public static class Thrown extends Exception
	{
		final ObjectReference exception;

		public Thrown(ObjectReference exception)
		{
			this.exception = exception;
		}
	}

	private static final String[] NONE = {};

	/** The names of the methods called so far, in order. */
	public final List<String> calls = new Vector<String>();
	private final JavaSideClient client;
	private final ObjectReference dispatcher;
	private final Implementation implementation;
	private final Thread thread;
	private volatile boolean stopped;
	private volatile Exception failure;

	public CallbackLoop(JavaSideClient client, ObjectReference dispatcher, Implementation implementation)
	{
		this.client = client;
		this.dispatcher = dispatcher;
		this.implementation = implementation;
		thread = new Thread(this::run, "callback loop");
		thread.start();
	}

	private void run()
	{
		try
		{
			while (!stopped)
			{
				Object[] call = (Object[]) client.call(dispatcher, "waitForCallback", NONE);
				if (call != null)
					answer((String) call[0], (String[]) call[1], (Object[]) call[2], call[3]);
			}
		}
		catch (Exception e)
		{
			failure = e;
		}
	}

	private void answer(String method, String[] types, Object[] args, Object context) throws Exception
	{
		calls.add(method);
		Object result;
		try
		{
			result = implementation.invoke(client, method, types, args);
		}
		catch (Thrown t)
		{
			client.call(dispatcher, "endCallbackException", new String[] { "long", "java.lang.Throwable" }, context, t.exception);
			return;
		}
		catch (JNBException e)
		{
			client.call(dispatcher, "endCallbackException", new String[] { "long", "java.lang.Throwable" }, context, e);
			return;
		}
		client.call(dispatcher, "endCallback", new String[] { "long", "java.lang.Object" }, context, result);
	}

	/**
	 * Stops the loop and closes its connection.
	 * @exception Exception What ended the loop before, if anything did.
	 */
	public void close() throws Exception
	{
		stopped = true;
		thread.join();
		client.close();
		if (failure != null)
			throw failure;
	}
}
