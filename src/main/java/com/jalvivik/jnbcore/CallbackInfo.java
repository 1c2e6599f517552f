package com.jalvivik.jnbcore;

/**
 * One call that Java makes on an object .NET implements (an interface proxy or an override):
 * the method name, the Java names of its parameter types (as Class.getName() writes them), the
 * arguments and the context under which .NET sends the result back.
 */
class CallbackInfo
{
	final String methodName;
	final String[] signature;
	final Object[] args;
	final long resultID;

	/**
	 * @param args The arguments, or null for none (as a proxy is given them).
	 */
	CallbackInfo(String methodName, String[] signature, Object[] args, long resultID)
	{
		this.methodName = methodName;
		this.signature = signature;
		this.args = (args == null) ? new Object[0] : args;
		this.resultID = resultID;
	}
}
