/*
 * Serves as a dynamic proxy handler that turns interface calls into queued callbacks. The Object
 * methods hashCode, equals and toString are answered locally. Every other call waits until
 * registerCallbackDispatcher has supplied a dispatcher, then is packed with a fresh result-context
 * ID and its parameter type names, queued, and returns null without waiting for a result.
 */
package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AsyncCallbackInvocationHandler implements
		CallbackInvocationHandler, Serializable {

	private CallbackDispatcher theDispatcher = null;
	private Object callbackDispatcherLock = new Object[0];

	public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable {
		Class declaringClass = m.getDeclaringClass();
		Object result;

		if (declaringClass == Object.class) {
			String methodName = m.getName();
			if (methodName.equals("hashCode"))
				result = new Integer(hashCode());
			else if (methodName.equals("equals")) {
				Object other = args[0];
				if (other == null) {
					result = new Boolean(false);
				} else if (proxy.getClass() != other.getClass()) {
					result = new Boolean(false);
				} else {
					// Both objects share the same proxy class, so other is a proxy and has a
					// handler; the proxies are equal when their handlers are equal.
					InvocationHandler ih = Proxy.getInvocationHandler(other);
					result = new Boolean(equals(ih));
				}

			} // "equals"
			else
				result = toString();
		} else {
			synchronized (callbackDispatcherLock) {
				// Calls made before a dispatcher is registered block here, rechecking every 5 ms.
				// wait releases the lock, so registration can proceed, and an interrupt ends the
				// wait with InterruptedException.
				while (theDispatcher == null)
					callbackDispatcherLock.wait(5);
			}
			long callbackID = theDispatcher.getCallbackResultPool()
					.getNewResultContextObj();
			CallbackInfo cbInfo = new CallbackInfo(m.getName(),
					makeSignature(m.getParameterTypes()), args, callbackID);
			theDispatcher.addToCallbackQueue(cbInfo);
			// asynchronous callback: no result is waited for
			result = null;
		}
		return result;
	}

	public void registerCallbackDispatcher(CallbackDispatcher theDispatcher) {
		synchronized (callbackDispatcherLock) {
			this.theDispatcher = theDispatcher;
			// The loop in invoke also rechecks every 5 ms, so threads not woken by this single
			// notify still proceed.
			callbackDispatcherLock.notify();
		}
	}

	/**
	 * Lists the parameter class names in order, e.g. (int, String) gives {"int",
	 * "java.lang.String"}.
	 */
	private String[] makeSignature(Class[] paramTypes) {
		int len = paramTypes.length;
		String[] result = new String[len];
		for (int i = 0; i < len; i++) {
			result[i] = paramTypes[i].getName();
		}
		return result;
	}
}
