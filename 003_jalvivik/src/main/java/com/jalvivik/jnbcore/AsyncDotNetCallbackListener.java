package com.jalvivik.jnbcore;

class AsyncDotNetCallbackListener extends AbstractDotNetCallbackListener
{
	AsyncDotNetCallbackListener(long callbackID, Object callback) { throw new UnsupportedOperationException("issue #5"); }
	public void terminate() { }
}
