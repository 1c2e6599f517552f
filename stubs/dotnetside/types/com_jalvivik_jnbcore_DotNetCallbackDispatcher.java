/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import dotnetside.StandInServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the .NET-side dispatcher of one Java callback id. .NET code calls the Java object
 * through invoke (a delegate or an override object does): the call is queued and, unless the
 * callback is async, the caller waits for its answer. The Java listener constructs a dispatcher
 * for its id, takes the calls with waitForCallback and answers them with endCallback or
 * endCallbackException.
 */
public class com_jalvivik_jnbcore_DotNetCallbackDispatcher
{
	public static final String TYPE = "com.jalvivik.jnbcore.DotNetCallbackDispatcher";

	/** How long waitForCallback waits for a call before it returns null. */
	static final long WAIT_MILLIS = 500;

	/** Thrown by waitForCallback once .NET has disposed the delegate. */
	public static class CallbackDisposedException extends RuntimeException
	{
		public static final String TYPE = "com.jalvivik.jnbcore.DotNetCallbackDispatcher+CallbackDisposedException";

		CallbackDisposedException(long callbackID)
		{
			super("The delegate of callback " + callbackID + " has been disposed");
		}
	}

	/** The queued calls and awaited answers of one callback id, made by whichever side comes first. */
	public static class Callback
	{
		final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
		final Map<Long, CompletableFuture<Object>> answers = new ConcurrentHashMap<Long, CompletableFuture<Object>>();
		volatile boolean async;
		/** Set when .NET disposes the delegate, by killCallback and by dotNetDispose. */
		public volatile boolean disposed, killed, ended;
	}

	private static final Map<Long, Callback> callbacks = new ConcurrentHashMap<Long, Callback>();

	private static final AtomicLong nextContext = new AtomicLong(1);

	public static Callback callback(long callbackID)
	{
		return callbacks.computeIfAbsent(Long.valueOf(callbackID), id -> new Callback());
	}

	/**
	 * Calls the Java callback: queues the call and waits for its answer, or for an async callback
	 * returns null at once.
	 */
	public static Object invoke(long callbackID, String method, String[] signature, Object[] args) throws Exception
	{
		Callback c = callback(callbackID);
		if (c.disposed || c.killed || c.ended)
			throw new IllegalStateException("Callback " + callbackID + " has ended");
		Long context = Long.valueOf(nextContext.getAndIncrement());
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		if (!c.async)
			c.answers.put(context, answer);
		c.calls.add(new Object[] { method, signature, args, context });
		if (c.async)
			return null;
		try
		{
			return answer.get();
		}
		catch (ExecutionException e)
		{
			throw (Exception) e.getCause();
		}
		finally
		{
			c.answers.remove(context);
		}
	}

	private final long callbackID;
	private final Callback callback;

	public com_jalvivik_jnbcore_DotNetCallbackDispatcher(long callbackID)
	{
		this.callbackID = callbackID;
		callback = callback(callbackID);
	}

	/** The callback's calls are not waited for. */
	public static void markAsync(long callbackID)
	{
		callback(callbackID).async = true;
	}

	/**
	 * @return The next call: method name, .NET parameter type names, arguments, result context;
	 *         or null when none came within the wait.
	 */
	public Object[] waitForCallback() throws InterruptedException
	{
		if (callback.disposed)
			throw new CallbackDisposedException(callbackID);
		return callback.calls.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
	}

	public void endCallback(long context, Object result)
	{
		CompletableFuture<Object> answer = callback.answers.get(Long.valueOf(context));
		if (answer != null)
			answer.complete(result);
	}

	/** The waiting caller fails with the message of the exception the Java callback threw. */
	public void endCallbackException(long context, String className, String message)
	{
		CompletableFuture<Object> answer = callback.answers.get(Long.valueOf(context));
		if (answer != null)
			answer.completeExceptionally(new RuntimeException(message));
	}

	/** Ends the callback: callers still waiting fail. */
	public void killCallback()
	{
		callback.killed = true;
		for (CompletableFuture<Object> answer : callback.answers.values())
			answer.completeExceptionally(new IllegalStateException("Callback " + callbackID + " was killed"));
	}

	public void dotNetDispose()
	{
		// the entry stays, so that a delegate of the ended callback fails when it is invoked
		callback.ended = true;
		StandInServer.objects.values().remove(this);
	}
}
