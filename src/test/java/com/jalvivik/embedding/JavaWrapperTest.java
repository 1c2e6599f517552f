/*
 * Tests JNBJavaWrapper and NewJNBJavaWrapper, which each hold a Java component in a frame of their
 * own. showAndCheck runs the checks both share: it shows the frame and waits until the component
 * is showing. It then compares fetchHwnd with the frame's native id, not the component's, and
 * waits for the X server to report the 120×80 size. Last, it sends two wheel events through
 * mouseWheelEvent. The other tests add NewJNBJavaWrapper's move, raise and hide calls, and
 * wrapping of SWT controls, where the wrapper's first component is a Canvas.
 */
package com.jalvivik.embedding;

import static java.awt.event.InputEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbtools.JNBTools;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * .NET hosts a Java component: JNBJavaWrapper and NewJNBJavaWrapper hold it in an undecorated
 * frame whose window .NET takes in, and pass .NET's wheel events on to it.
 */
class JavaWrapperTest
{
	/**
	 * Has the parameter list of both wrappers' mouseWheelEvent, so one check can drive either one
	 * through a method reference.
	 */
	interface Wheel
	{
		void send(int x, int y, int clicks, int notches, boolean left, boolean right, boolean middle,
				boolean shift, boolean alt, boolean ctrl);
	}

	/**
	 * The fixed 120×80 size is what showAndCheck expects back from the X server and from getWidth
	 * and getHeight.
	 */
	static Canvas canvas()
	{
		Canvas c = new Canvas();
		c.setSize(120, 80);
		return c;
	}

	/**
	 * Shows the wrapper and checks what both wrappers do alike.
	 */
	static void showAndCheck(Frame frame, Canvas canvas, LongSupplier hwnd, IntSupplier width, IntSupplier height,
			Wheel wheel) throws Exception
	{
		frame.setVisible(true);
		// No loop is passed because AWT dispatches on its own thread.
		NativeWindows.await(canvas::isShowing, null);
		long id = hwnd.getAsLong();
		assertEquals(JNBTools.fetchHwnd(frame), id);
		assertNotEquals(JNBTools.fetchHwnd(canvas), id);
		// The X server reports the size only once the window exists, and size returns null before
		// that, so this waits until Arrays.equals holds.
		NativeWindows.await(() -> Arrays.equals(NativeWindows.size(id), new int[] { 120, 80 }), null);
		assertEquals(120, width.getAsInt());
		assertEquals(80, height.getAsInt());

		List<MouseWheelEvent> got = new ArrayList<MouseWheelEvent>();
		canvas.addMouseWheelListener(got::add);
		// Middle button and Alt, right button and Meta share the old masks: each reaches the
		// listener alone.
		wheel.send(5, 7, 1, -2, true, false, true, true, false, true);
		// Worked case for the first send: left, middle, shift and ctrl set, with one click and -2
		// notches, must give BUTTON1|BUTTON2|SHIFT|CTRL and rotation -2; this second send must
		// give BUTTON3|ALT.
		wheel.send(9, 4, 0, 1, false, true, false, false, true, false);
		// Checked without waiting, so each send must have reached the listener before it returns.
		assertEquals(2, got.size());
		MouseWheelEvent e = got.get(0);
		assertEquals(List.of(5, 7, 1, -2, BUTTON1_DOWN_MASK | BUTTON2_DOWN_MASK | SHIFT_DOWN_MASK | CTRL_DOWN_MASK),
				List.of(e.getX(), e.getY(), e.getClickCount(), e.getWheelRotation(), e.getModifiersEx()));
		assertSame(canvas, e.getComponent());
		e = got.get(1);
		assertEquals(List.of(9, 4, 1, BUTTON3_DOWN_MASK | ALT_DOWN_MASK),
				List.of(e.getX(), e.getY(), e.getWheelRotation(), e.getModifiersEx()));
	}

	@Test
	void jnbJavaWrapperShowsComponent() throws Exception
	{
		Canvas canvas = canvas();
		JNBJavaWrapper w = new JNBJavaWrapper(canvas);
		try
		{
			showAndCheck(w, canvas, w::fetchHwnd, w::getWidth, w::getHeight, w::mouseWheelEvent);
		}
		finally
		{
			// Disposing in finally releases the native frame even when a check fails.
			w.dispose();
		}
	}

	@Test
	void newJNBJavaWrapperAlsoMovesRaisesAndHides() throws Exception
	{
		Canvas canvas = canvas();
		NewJNBJavaWrapper w = new NewJNBJavaWrapper(canvas);
		try
		{
			showAndCheck(w, canvas, w::fetchHwnd, w::getWidth, w::getHeight, w::mouseWheelEvent);

			// Bounds change at once on the Java side, but the native size and getWidth/getHeight
			// update later, so each is awaited.
			w.resizeContainer(10, 20, 300, 200);
			assertEquals(new Rectangle(10, 20, 300, 200), w.getBounds());
			NativeWindows.await(() -> Arrays.equals(NativeWindows.size(w.fetchHwnd()), new int[] { 300, 200 }), null);
			NativeWindows.await(() -> w.getWidth() == 300 && w.getHeight() == 200, null);

			// bringToFront toggles the frame's always-on-top state both ways.
			w.bringToFront(true);
			assertTrue(w.isAlwaysOnTop());
			w.bringToFront(false);
			assertFalse(w.isAlwaysOnTop());

			// After closeJavaControl the canvas stops showing, but the frame stays displayable.
			w.closeJavaControl();
			NativeWindows.await(() -> !canvas.isShowing(), null);
			assertTrue(w.isDisplayable());
		}
		finally
		{
			w.dispose();
		}
	}

	@Test
	void swtControlsMoveIntoTheWrapper() throws Exception
	{
		System.setProperty("org.eclipse.swt.internal.SessionManagerDBus.disable", "true");
		Display display = new Display();
		List<Frame> wrappers = new ArrayList<Frame>();
		try
		{
			Shell shell = new Shell(display);
			Composite panel = new Composite(shell, SWT.NONE);
			panel.setSize(120, 80);
			Button button = new Button(panel, SWT.PUSH);
			// The button is not visible yet because its shell has never been opened.
			assertFalse(button.isVisible());
			// a control goes with its parent, a composite by itself
			JNBJavaWrapper w = new JNBJavaWrapper(button);
			wrappers.add(w);
			// For an SWT control the wrapper's first component is a Canvas, and showAndCheck uses
			// it as the size and wheel target.
			showAndCheck(w, (Canvas) w.getComponent(0), w::fetchHwnd, w::getWidth, w::getHeight, w::mouseWheelEvent);
			// Wrapping the button moved its parent panel out of the original shell into one inside
			// the wrapper.
			assertNotSame(shell, panel.getShell());
			Shell first = panel.getShell();
			// Wrapping the panel itself moves it again, into yet another shell.
			NewJNBJavaWrapper n = new NewJNBJavaWrapper(panel);
			wrappers.add(n);
			showAndCheck(n, (Canvas) n.getComponent(0), n::fetchHwnd, n::getWidth, n::getHeight, n::mouseWheelEvent);
			assertNotSame(first, panel.getShell());
			// the button's first shell was never opened; the wrapper's shows
			NativeWindows.await(button::isVisible, display::readAndDispatch);
		}
		finally
		{
			// the SWT shells go before the windows they live in
			display.dispose();
			wrappers.forEach(Frame::dispose);
		}
	}
}
