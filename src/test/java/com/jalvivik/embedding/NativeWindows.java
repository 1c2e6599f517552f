package com.jalvivik.embedding;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.function.BooleanSupplier;

/**
 * Asks the X server itself, over a connection of its own, about a window id; and waits for
 * asynchronous GUI effects.
 */
class NativeWindows
{
	interface Xlib extends Library
	{
		Pointer XOpenDisplay(String name);
		int XGetGeometry(Pointer d, long w, LongByReference root, IntByReference x, IntByReference y,
				IntByReference width, IntByReference height, IntByReference border, IntByReference depth);
		int XSync(Pointer d, boolean discard);
		Pointer XSetErrorHandler(ErrorHandler h);
		Pointer XSetErrorHandler(Pointer h);
	}

	interface ErrorHandler extends Callback
	{
		int invoke(Pointer d, Pointer event);
	}

	static class Server
	{
		static final Xlib X = Native.load("X11", Xlib.class);
		static final Pointer display = X.XOpenDisplay(null);
		static final ErrorHandler ignore = (d, e) -> 0;
	}

	/**
	 * @return {width, height} of the X window, or null if the server knows no such window.
	 */
	static synchronized int[] size(long window)
	{
		IntByReference w = new IntByReference(), h = new IntByReference(), i = new IntByReference();
		// Without a handler of its own, Xlib would end the process on a bad window id; AWT's
		// handler comes back afterwards.
		Pointer awtHandler = Server.X.XSetErrorHandler(Server.ignore);
		try
		{
			int ok = Server.X.XGetGeometry(Server.display, window, new LongByReference(), i, i, w, h, i, i);
			Server.X.XSync(Server.display, false);
			return ok == 0 ? null : new int[] { w.getValue(), h.getValue() };
		}
		finally
		{
			Server.X.XSetErrorHandler(awtHandler);
		}
	}

	/**
	 * Polls the condition (running pending work of the given loop between polls, if any) until
	 * it holds; fails after ten seconds.
	 */
	static void await(BooleanSupplier condition, Runnable loop) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			if (loop != null)
				loop.run();
			Thread.sleep(10);
		}
	}
}
