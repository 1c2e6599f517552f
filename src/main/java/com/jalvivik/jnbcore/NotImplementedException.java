package com.jalvivik.jnbcore;

/**
 * Thrown by a method that a class does not implement, such as the interface stubs of generated
 * wrapper classes.
 */
public class NotImplementedException extends RuntimeException
{
	public NotImplementedException()
	{
		super();
	}

	public NotImplementedException(String message)
	{
		super(message);
	}
}
