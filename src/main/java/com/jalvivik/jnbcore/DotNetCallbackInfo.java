package com.jalvivik.jnbcore;

/**
 * One call that .NET makes on a Java callback object: the method name, the .NET type names of
 * its parameters, the arguments (already converted to Java) and the context under which the
 * result is sent back.
 */
class DotNetCallbackInfo
{
	private final String methodName;
	private final String[] signature;
	private final Object[] arguments;
	private final Object resultContext;

	DotNetCallbackInfo(String methodName, String[] signature, Object[] arguments, Object resultContext)
	{
		this.methodName = methodName;
		this.signature = signature;
		this.arguments = arguments;
		this.resultContext = resultContext;
	}

	String getMethodName()
	{
		return methodName;
	}

	String[] getSignature()
	{
		return signature;
	}

	Object[] getArguments()
	{
		return arguments;
	}

	Object getResultContext()
	{
		return resultContext;
	}
}
