package com.jalvivik.jnbcore;

/**
 * The outcome of a Java call forwarded to a .NET override: a value to return, or none (the
 * override threw, and the exception is in result).
 */
public class OverrideResultInfo
{
	public boolean isReturnValue;
	public Object result;
}
