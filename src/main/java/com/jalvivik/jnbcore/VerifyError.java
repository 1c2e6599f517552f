package com.jalvivik.jnbcore;

/**
 * The jnbcore counterpart of java.lang.VerifyError, naming the class that failed verification.
 */
public class VerifyError extends java.lang.VerifyError
{
	public VerifyError(String message)
	{
		super(message);
	}
}
