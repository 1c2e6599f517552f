package com.jalvivik.jnbcore;

/**
 * Implemented by classes that look up messages through Messages.getString; the keys themselves
 * are the names in the messages bundle.
 */
public interface MessageKeys
{
}
