/*
 * Extends the reflection InvocationHandler with a method for registering the CallbackDispatcher it
 * works with.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public interface CallbackInvocationHandler extends InvocationHandler {
	Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
	void registerCallbackDispatcher(CallbackDispatcher dispatcher);
}
