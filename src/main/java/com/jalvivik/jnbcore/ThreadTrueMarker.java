package com.jalvivik.jnbcore;

/**
 * Marks proxies of .NET types whose calls must stay on one .NET thread.
 */
public interface ThreadTrueMarker
{
}
