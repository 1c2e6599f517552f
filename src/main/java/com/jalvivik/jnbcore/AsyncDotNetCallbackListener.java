package com.jalvivik.jnbcore;

/**
 * The listener of a callback object marked AsyncCallback: .NET does not wait for its calls, and
 * their results are not used.
 */
class AsyncDotNetCallbackListener extends DotNetCallbackListener
{
	/**
	 * Tells the .NET side, before the callback id is handed out, not to wait for this callback.
	 */
	AsyncDotNetCallbackListener(long callbackID, Object theCallback)
	{
		super(callbackID, theCallback);
		DotNetCallbackDispatcher.markAsync(callbackID);
	}
}
