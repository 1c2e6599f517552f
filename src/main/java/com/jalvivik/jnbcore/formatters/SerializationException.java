package com.jalvivik.jnbcore.formatters;

/**
 * When a formatter fails to serialize/deserialize a class/object, it
 * throws this exception.
 */

public class SerializationException extends Exception
{
	/**
	 * Kept in its own field; only the message goes to the superclass constructor, so getCause()
	 * does not return it.
	 */
	public Throwable innerException;
	
	public SerializationException(String s)
	{
		super(s);
		innerException = null;
	}

	public SerializationException(String s, Throwable innerException)
	{
		super(s);
		this.innerException = innerException;
	}
}
