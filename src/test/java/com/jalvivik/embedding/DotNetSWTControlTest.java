/*
 * Checks that DotNetSWTControl puts a .NET control into an SWT shell. The control is built through
 * ControlProxies and wrapped in an opened shell. The test then pumps SWT's loop until the hosting
 * CalmeVik_JNBWrapper records a call, and checks that this first call is doForm with the native id
 * of the SWT_AWT frame's first component. It finally checks that both resize methods arrive as
 * setEmbeddedSize with double arguments.
 */
package com.jalvivik.embedding;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbtools.JNBTools;

import dotnetside.types.CalmeVik_JNBWrapper;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A .NET control in an SWT window, through the AWT frame that SWT_AWT embeds in the composite.
 */
class DotNetSWTControlTest
{
	@Test
	void embedsControlInShell(@TempDir Path dir) throws Exception
	{
		System.setProperty("org.eclipse.swt.internal.SessionManagerDBus.disable", "true");
		ControlProxies.load(dir);
		ControlProxies.connect();
		Object control = ControlProxies.construct("System.Windows.Forms.Control");
		Display display = new Display();
		try
		{
			Shell shell = new Shell(display);
			shell.setLayout(new FillLayout());
			DotNetSWTControl swtControl = new DotNetSWTControl(control, shell);
			shell.setSize(200, 150);
			shell.open();
			List<CalmeVik_JNBWrapper> wrappers = CalmeVik_JNBWrapper.instances;
			// The wrapper and its first call appear later, so display::readAndDispatch keeps SWT's
			// loop running between polls.
			NativeWindows.await(() -> !wrappers.isEmpty() && !wrappers.get(0).calls.isEmpty(), display::readAndDispatch);
			CalmeVik_JNBWrapper w = wrappers.get(0);
			assertSame(ControlProxies.hosted(control), w.control);
			// The id expected inside doForm's recorded text is that of the frame's first child
			// component.
			long hWnd = JNBTools.fetchHwnd(SWT_AWT.getFrame(swtControl).getComponent(0));
			assertNotEquals(0, hWnd);
			assertEquals("doForm(" + hWnd + ")", w.calls.get(0));

			swtControl.setEmbeddedSize(300, 200);
			swtControl.wpfResize(64.5, 32);
			// Hierarchy changes may still send doForm from the AWT event thread meanwhile.
			assertEquals(List.of("setEmbeddedSize(300.0, 200.0)", "setEmbeddedSize(64.5, 32.0)"),
					List.copyOf(w.calls).stream().filter(c -> c.startsWith("set")).toList());
		}
		finally
		{
			// Disposing the Display also disposes the shell and the widgets on it.
			display.dispose();
		}
	}
}
