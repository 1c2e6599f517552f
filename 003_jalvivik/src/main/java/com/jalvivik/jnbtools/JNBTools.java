package com.jalvivik.jnbtools;

import java.awt.Component;

public class JNBTools
{
	public static long fetchHwnd(Component c) { throw new UnsupportedOperationException("issue #8"); }
}
