package com.jalvivik.jnbcore;

/**
 * Marks proxies of .NET types that are passed by value.
 */
public interface ByValueMarker
{
}
