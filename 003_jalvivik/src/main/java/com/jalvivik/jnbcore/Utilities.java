package com.jalvivik.jnbcore;

public class Utilities
{
	public static int getData2() { throw new UnsupportedOperationException("issue #9"); }
	public static int getData3() { throw new UnsupportedOperationException("issue #9"); }
	public static String getData5() { throw new UnsupportedOperationException("issue #9"); }
}
