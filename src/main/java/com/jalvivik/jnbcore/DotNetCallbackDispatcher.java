package com.jalvivik.jnbcore;

/**
 * The proxy of the .NET-side dispatcher of one callback id: .NET queues there the calls it makes
 * on the Java callback object, and the Java listener takes them and answers them.
 */
class DotNetCallbackDispatcher extends DotNetObjectBase
{
	private static final String TYPE = "com.jalvivik.jnbcore.DotNetCallbackDispatcher";

	/**
	 * .NET has disposed the delegate that this callback served.
	 */
	static class CallbackDisposedException extends RuntimeException
	{
	}

	DotNetCallbackDispatcher(long callbackID)
	{
		super(marker, TYPE);
		try
		{
			register(myDotNetSideProxy.construct(TYPE, new String[] { "System.Int64" }, new Object[] { Long.valueOf(callbackID) }));
		}
		catch (Throwable t)
		{
			throw translate(t);
		}
	}

	/**
	 * Tells .NET not to wait for the results of the callback's calls.
	 */
	static void markAsync(long callbackID)
	{
		try
		{
			getCurrentDotNetSideProxy().voidStaticCall(TYPE, "markAsync", new String[] { "System.Int64" }, new Object[] { Long.valueOf(callbackID) });
		}
		catch (Throwable t)
		{
			throw translate(t);
		}
	}

	/**
	 * @return The next call, or null when none came within the .NET side's wait.
	 */
	DotNetCallbackInfo waitForCallback()
	{
		Object[] call = (Object[]) call("waitForCallback", new String[0], new Object[0]);
		if (call == null)
			return null;
		return new DotNetCallbackInfo((String) call[0], (String[]) call[1], (Object[]) call[2], call[3]);
	}

	/**
	 * Answers a call with its result (a boxed primitive, a String, an object or null).
	 */
	void endCallback(Object resultContext, Object result)
	{
		call("endCallback", new String[] { "System.Int64", "System.Object" }, new Object[] { resultContext, result });
	}

	/**
	 * Answers a call with the exception the callback threw.
	 */
	void endCallbackException(Object resultContext, Throwable t)
	{
		call("endCallbackException", new String[] { "System.Int64", "System.String", "System.String" },
				new Object[] { resultContext, t.getClass().getName(), t.getMessage() });
	}

	/**
	 * Ends the callback on the .NET side; fails quietly, as the listener is ending anyway.
	 */
	void killCallback()
	{
		try
		{
			call("killCallback", new String[0], new Object[0]);
		}
		catch (Throwable t)
		{
		}
	}

	void dotNetDispose()
	{
		call("dotNetDispose", new String[0], new Object[0]);
	}

	private Object call(String method, String[] types, Object[] args)
	{
		try
		{
			return myDotNetSideProxy.objectVirtualCall(theObjID, method, types, convertArgsFromJava(types, args));
		}
		catch (Throwable t)
		{
			throw translate(t);
		}
	}

	/**
	 * A disposed delegate ends the listener quietly; any other failure is internal.
	 */
	private static RuntimeException translate(Throwable t)
	{
		if (t instanceof JNBException && ((JNBException) t).getDotNetType().endsWith("CallbackDisposedException"))
			return new CallbackDisposedException();
		return new JNBInternalException(t.getMessage(), t);
	}
}
