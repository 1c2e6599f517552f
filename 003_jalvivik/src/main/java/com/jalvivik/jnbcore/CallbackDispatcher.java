package com.jalvivik.jnbcore;

public class CallbackDispatcher
{
	CallbackResultPool getCallbackResultPool() { throw new UnsupportedOperationException("issue #7"); }
	void addToCallbackQueue(CallbackInfo info) { throw new UnsupportedOperationException("issue #7"); }
}
