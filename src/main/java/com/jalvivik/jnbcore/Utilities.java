package com.jalvivik.jnbcore;

/**
 * Facts about the running JVM and machine that the shared-memory transport hands to the entry
 * library, so that the .NET side can tell the JVMs that use it apart.
 */
public class Utilities
{
	/** @return The JVM number: the process id of this JVM. */
	public static int getJvmNumber()
	{
		return (int) ProcessHandle.current().pid();
	}

	/** @return The provider number: the hash code of the JVM vendor's name (java.vm.vendor). */
	public static int getProviderNumber()
	{
		return System.getProperty("java.vm.vendor", "").hashCode();
	}

	/** @return The host name: the name of the local host, or of the loopback address when it has none. */
	public static String getHostName()
	{
		try
		{
			return java.net.InetAddress.getLocalHost().getHostName();
		}
		catch (java.net.UnknownHostException e)
		{
			return java.net.InetAddress.getLoopbackAddress().getHostName();
		}
	}
}
