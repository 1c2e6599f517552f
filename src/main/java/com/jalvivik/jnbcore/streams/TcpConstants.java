package com.jalvivik.jnbcore.streams;

/**
 * Implemented by the TCP transports. A frame starts with "JNB80" (plain) or "JNB81" (raw
 * deflate); payloads of 100000 bytes or more are sent compressed unless compression is off.
 */
public interface TcpConstants
{
}
