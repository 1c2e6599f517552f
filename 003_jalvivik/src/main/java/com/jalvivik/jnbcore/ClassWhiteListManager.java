package com.jalvivik.jnbcore;

public class ClassWhiteListManager
{
	public static boolean isSharedMem = true;
}
