package com.jalvivik.jnbcore;

import org.apache.bcel.classfile.Utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;

/**
 * Joins the methods of the {@code <name>__dotNetOverrides} classes (OverrideClass) to .NET. A
 * Java call of an overridden method is sent to the .NET override through the object's
 * CallbackDispatcher; the call that the .NET override makes of its base (a request the handler
 * runs for .NET) runs the Java method.
 */
public class OverrideManager
{
	/** Per thread, the call that the request handler is running for .NET, until a method takes it. */
	private static final ThreadLocal<String> dotNetCall = new ThreadLocal<String>();

	/** The dispatcher of each override object, by identity (hashCode may itself be overridden). */
	private static final IdentityHashMap<Object, CallbackDispatcher> dispatchers = new IdentityHashMap<Object, CallbackDispatcher>();

	private OverrideManager()
	{
	}

	/**
	 * Runs a method for .NET, marking the call so that isDotNetCall is true for it. The method is
	 * invoked from this package, so .NET also reaches the public static methods of its non-public
	 * classes (OverridesInternal).
	 */
	public static Object invokeForDotNet(Method m, Object target, Object[] args)
			throws IllegalAccessException, InvocationTargetException
	{
		Class c = (target == null) ? m.getDeclaringClass() : target.getClass();
		Class[] types = m.getParameterTypes();
		String[] descriptors = new String[types.length];
		for (int i = 0; i < descriptors.length; i++)
			descriptors[i] = types[i].descriptorString();
		dotNetCall.set(key(c.getName(), m.getName(), descriptors));
		try
		{
			return m.invoke(target, args);
		}
		finally
		{
			dotNetCall.remove();
		}
	}

	/**
	 * Asked first by every overriding method: whether it is the call the handler runs for .NET.
	 * The mark is taken by the first method that asks, so calls that method makes in turn go to
	 * .NET again.
	 * @param descriptors The JVM descriptors of the parameter types.
	 */
	public static boolean isDotNetCall(String className, String methodName, String[] descriptors)
	{
		String call = dotNetCall.get();
		dotNetCall.remove();
		return key(className, methodName, descriptors).equals(call);
	}

	/**
	 * Sends a Java call of an overridden method to .NET and waits for the answer.
	 * @return The value to return, or (isReturnValue false) the exception to throw.
	 */
	public static OverrideResultInfo addOverrideCall(Object obj, String methodName, String[] descriptors, Object[] args)
	{
		CallbackDispatcher dispatcher;
		synchronized (dispatchers)
		{
			dispatcher = dispatchers.get(obj);
		}
		if (dispatcher == null)
			throw new IllegalStateException("No .NET dispatcher for the overrides of this " + obj.getClass().getName());
		String[] signature = new String[descriptors.length];
		for (int i = 0; i < descriptors.length; i++)
			signature[i] = descriptors[i].startsWith("[") ? descriptors[i].replace('/', '.') : Utility.signatureToString(descriptors[i], false);
		CallbackResultPool pool = dispatcher.getCallbackResultPool();
		Long id = pool.addToPool();
		CallbackResultPool.ObjectWrapper slot = pool.getFromPool(id);
		dispatcher.addToCallbackQueue(new CallbackInfo(methodName, signature, args, id.longValue()));
		synchronized (slot)
		{
			while (!slot.resultAssigned)
			{
				try
				{
					slot.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		pool.removeFromPool(id);
		OverrideResultInfo info = new OverrideResultInfo();
		info.isReturnValue = (slot.theException == null);
		info.result = info.isReturnValue ? slot.theObject : slot.theException;
		return info;
	}

	static void setDispatcher(Object overrideObject, CallbackDispatcher dispatcher)
	{
		synchronized (dispatchers)
		{
			dispatchers.put(overrideObject, dispatcher);
		}
	}

	private static String key(String className, String methodName, String[] descriptors)
	{
		return className + "." + methodName + "(" + String.join("", descriptors) + ")";
	}
}
