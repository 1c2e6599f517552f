package com.jalvivik.jnbtools;

import java.awt.Component;

import com.sun.jna.Native;

/**
 * Native helpers for embedding.
 */
public class JNBTools
{
	/**
	 * Returns the native window handle of a displayed (heavyweight, peer-backed) component: the
	 * X11 window id under X, the HWND on Windows. A component without a peer gives
	 * IllegalStateException, a lightweight one IllegalArgumentException.
	 */
	public static long fetchHwnd(Component c)
	{
		return Native.getComponentID(c);
	}
}
