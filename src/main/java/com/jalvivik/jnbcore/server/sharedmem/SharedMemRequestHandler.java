package com.jalvivik.jnbcore.server.sharedmem;

/**
 * Shared-memory settings given by a .NET process that hosts this JVM: when .NET is the master,
 * it names the Java entry library itself.
 */
public class SharedMemRequestHandler
{
	public static boolean dotNetIsMaster = false;
	public static String javaEntry = null;
}
