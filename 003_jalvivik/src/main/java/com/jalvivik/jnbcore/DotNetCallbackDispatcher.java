package com.jalvivik.jnbcore;

class DotNetCallbackDispatcher
{
	static class CallbackDisposedException extends RuntimeException
	{
	}

	DotNetCallbackDispatcher(long callbackID) { throw new UnsupportedOperationException("issue #5"); }
	DotNetCallbackInfo waitForCallback() { throw new UnsupportedOperationException("issue #5"); }
	void endCallback(Object context, Object result) { throw new UnsupportedOperationException("issue #5"); }
	void endCallbackException(Object context, Throwable t) { throw new UnsupportedOperationException("issue #5"); }
	void killCallback() { throw new UnsupportedOperationException("issue #5"); }
	void dotNetDispose() { throw new UnsupportedOperationException("issue #5"); }
}
