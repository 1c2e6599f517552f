package com.jalvivik.jnbcore;

/**
 * Tells how the .NET side reaches the Java classes it uses.
 */
public class ClassWhiteListManager
{
	/**
	 * True while the .NET side calls in through shared memory; BinaryServer sets it to false when
	 * it serves the .NET side over TCP.
	 */
	public static boolean isSharedMem = true;
}
