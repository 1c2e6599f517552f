package com.jalvivik.jnbcore;

/**
 * Implemented by classes that may print debugging output.
 */
public interface DebugConstants
{
}
