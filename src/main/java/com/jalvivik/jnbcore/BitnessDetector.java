package com.jalvivik.jnbcore;

public class BitnessDetector
{
	/**
	 * @return True if this JVM is a 32-bit one: its data model (sun.arch.data.model) is 32, or,
	 *         where the JVM does not say, its os.arch names no 64-bit architecture.
	 */
	public static boolean is32bit()
	{
		String model = System.getProperty("sun.arch.data.model");
		if (model != null)
			return model.equals("32");
		return !System.getProperty("os.arch").contains("64");
	}
}
