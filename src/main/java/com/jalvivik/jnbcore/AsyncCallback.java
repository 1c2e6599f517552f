package com.jalvivik.jnbcore;

/**
 * Marks a callback object whose results are not sent back to .NET; .NET does not wait for it.
 */
public interface AsyncCallback
{
}
