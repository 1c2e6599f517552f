package com.jalvivik.jnbcore;

/**
 * Marks the Java interfaces generated for .NET delegate types; a Java object implementing one goes to .NET as a callback.
 */
public interface DelegateMarker
{
}
