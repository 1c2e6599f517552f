package com.jalvivik.jnbcore;

/**
 * A set of named values that make up one request or response.
 */
public interface CallArgs
{
	void setArg(String arg, Object data);

	Object getArg(String arg);
}
