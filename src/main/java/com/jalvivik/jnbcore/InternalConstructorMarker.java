package com.jalvivik.jnbcore;

/**
 * The type of the first parameter of every proxy's internal constructors, so that they cannot be
 * mistaken for the public constructors of the .NET type.
 */
public class InternalConstructorMarker
{
	InternalConstructorMarker()
	{
	}
}
