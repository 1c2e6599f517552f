package com.jalvivik.jnbcore;

public class BitnessDetector
{
	public static boolean is32bit() { throw new UnsupportedOperationException("issue #9"); }
}
