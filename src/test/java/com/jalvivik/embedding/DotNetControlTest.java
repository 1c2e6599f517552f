package com.jalvivik.embedding;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbtools.JNBTools;

import dotnetside.types.CalmeVik_JNBWrapper;

import java.awt.EventQueue;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A .NET control in an AWT window: the stand-in's CalmeVik.JNBWrapper stands for the .NET host
 * that takes the control into the canvas's window.
 */
class DotNetControlTest
{
	/**
	 * Runs the task on the event dispatch thread, then waits for what it queued there.
	 */
	static void onEdt(Runnable task) throws Exception
	{
		EventQueue.invokeAndWait(task);
		// Events the task queued sit ahead of this empty one, so waiting for it waits for them
		// too.
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * @return The calls the wrapper got from index from on, each checked to be one of the given.
	 */
	static List<String> callsFrom(CalmeVik_JNBWrapper w, int from, String... allowed)
	{
		// Copies the tail, since the subList view would follow later changes to calls.
		List<String> calls = List.copyOf(w.calls.subList(from, w.calls.size()));
		assertFalse(calls.isEmpty());
		assertTrue(List.of(allowed).containsAll(calls), calls.toString());
		return calls;
	}

	@Test
	void embedsControlInFrameAndFollowsItsCanvas(@TempDir Path dir) throws Exception
	{
		ControlProxies.load(dir);
		ControlProxies.connect();
		Object control = ControlProxies.construct("System.Windows.Forms.Control");
		DotNetControl canvas = new DotNetControl(control);
		Frame frame = new Frame();
		frame.setSize(200, 150);
		frame.setVisible(true);
		try
		{
			onEdt(() -> frame.add(canvas));
			assertEquals(1, CalmeVik_JNBWrapper.instances.size());
			CalmeVik_JNBWrapper first = CalmeVik_JNBWrapper.instances.get(0);
			assertSame(ControlProxies.hosted(control), first.control);
			long hWnd = JNBTools.fetchHwnd(canvas);
			assertNotEquals(0, hWnd);
			assertNotNull(NativeWindows.size(hWnd));
			callsFrom(first, 0, "doForm(" + hWnd + ")");

			// Calls before index n belong to the earlier steps, so only the resize calls are
			// checked.
			int n = first.calls.size();
			canvas.setEmbeddedSize(300, 200);
			canvas.wpfResize(64.5, 32);
			assertEquals(List.of("setEmbeddedSize(300.0, 200.0)", "setEmbeddedSize(64.5, 32.0)"), callsFrom(first, n,
					"setEmbeddedSize(300.0, 200.0)", "setEmbeddedSize(64.5, 32.0)"));

			n = first.calls.size();
			onEdt(() -> frame.remove(canvas));
			assertEquals(List.of("undoForm()", "releaseThreads()"), callsFrom(first, n, "undoForm()", "releaseThreads()"));

			n = first.calls.size();
			onEdt(() -> frame.add(canvas));
			// Adding the canvas again leaves the first wrapper untouched; a second wrapper takes
			// the same control.
			assertEquals(n, first.calls.size());
			assertEquals(2, CalmeVik_JNBWrapper.instances.size());
			CalmeVik_JNBWrapper second = CalmeVik_JNBWrapper.instances.get(1);
			assertSame(first.control, second.control);
			callsFrom(second, 0, "doForm(" + JNBTools.fetchHwnd(canvas) + ")");
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	void acceptsOnlyDotNetControls(@TempDir Path dir) throws Exception
	{
		// Sets the test's own loader, with no proxy jar on it, before the plain Object check.
		Thread.currentThread().setContextClassLoader(DotNetControlTest.class.getClassLoader());
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new DotNetControl(new Object()));
		assertEquals(Messages.getString("DOTNETCONTROL_ISWINDOWSCONTROL"), e.getMessage());

		ControlProxies.load(dir);
		ControlProxies.connect();
		// A System.Object proxy is a .NET object but not a Control, and it gets a different
		// message from the plain Java Object above.
		Object notAControl = ControlProxies.construct("System.Object");
		e = assertThrows(IllegalArgumentException.class, () -> new DotNetControl(notAControl));
		assertEquals(Messages.getString("DOTNETCONTROL_CONSTRUCTOR"), e.getMessage());
	}
}
