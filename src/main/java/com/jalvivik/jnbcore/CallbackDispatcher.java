package com.jalvivik.jnbcore;

import java.lang.reflect.Proxy;
import java.util.LinkedList;

/**
 * Owns one callback from Java to .NET: the calls Java makes on a Java interface that .NET
 * implements, or on a Java object whose class .NET overrides. .NET makes the dispatcher over the
 * bridge, takes the queued calls with waitForCallback and answers each with endCallback or
 * endCallbackException.
 */
public class CallbackDispatcher
{
	/** How long waitForCallback waits for a call before it returns null. */
	static final long WAIT_MILLIS = 500;

	private final CallbackResultPool resultPool = new CallbackResultPool();
	private final LinkedList<CallbackInfo> queue = new LinkedList<CallbackInfo>();
	private Object callbackObject;

	/**
	 * Makes the dispatcher of the .NET overrides of overrideObject (an instance of a
	 * {@code <name>__dotNetOverrides} class): Java calls of its overridden methods come here.
	 */
	public CallbackDispatcher(Object overrideObject)
	{
		OverrideManager.setDispatcher(overrideObject, this);
	}

	/**
	 * Makes the Java object that implements the interface for .NET (see getCallbackObject): a
	 * proxy whose calls come here. An asynchronous one returns from each call at once, without
	 * the result.
	 */
	public CallbackDispatcher(String interfaceName, boolean isAsync) throws java.lang.ClassNotFoundException
	{
		Class c = ClassHelper.forName(interfaceName);
		CallbackInvocationHandler handler = isAsync ? new AsyncCallbackInvocationHandler()
				: new SyncCallbackInvocationHandler();
		callbackObject = Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, handler);
		handler.registerCallbackDispatcher(this);
	}

	/**
	 * @return The proxy that implements the interface, or null for a dispatcher of overrides.
	 */
	public Object getCallbackObject()
	{
		return callbackObject;
	}

	CallbackResultPool getCallbackResultPool()
	{
		return resultPool;
	}

	void addToCallbackQueue(CallbackInfo info)
	{
		synchronized (queue)
		{
			queue.addLast(info);
			queue.notify();
		}
	}

	/**
	 * @return The next call as { method name, parameter type names, arguments, result context },
	 * or null when none came within WAIT_MILLIS.
	 */
	public Object[] waitForCallback() throws InterruptedException
	{
		CallbackInfo info;
		synchronized (queue)
		{
			if (queue.isEmpty())
				queue.wait(WAIT_MILLIS);
			if (queue.isEmpty())
				return null;
			info = queue.removeFirst();
		}
		return new Object[] { info.methodName, info.signature, info.args, Long.valueOf(info.resultID) };
	}

	/**
	 * Answers the call under resultContext with its result.
	 */
	public void endCallback(long resultContext, Object result)
	{
		assign(resultContext, result, null);
	}

	/**
	 * Answers the call under resultContext with the exception the .NET code threw: a Java
	 * exception object, or a .NET exception as it arrives (JNBException).
	 */
	public void endCallbackException(long resultContext, Throwable exception)
	{
		assign(resultContext, null, exception);
	}

	/**
	 * Wakes the caller waiting in the slot; the answer to a call that waits for none
	 * (asynchronous) is dropped.
	 */
	private void assign(long resultContext, Object result, Throwable exception)
	{
		CallbackResultPool.ObjectWrapper slot = resultPool.getFromPool(Long.valueOf(resultContext));
		if (slot == null)
			return;
		synchronized (slot)
		{
			slot.theObject = result;
			slot.theException = exception;
			slot.resultAssigned = true;
			slot.notifyAll();
		}
	}
}
