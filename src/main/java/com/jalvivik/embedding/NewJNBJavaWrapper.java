/*
 * Wraps a Java UI component in an undecorated AWT Frame that native code can host through the
 * frame's window handle. An AWT Component is added directly, while an SWT control is moved into an
 * SWT shell built on a Canvas sized like its composite. Besides reporting size and sending wheel
 * events, the host can also place and size the frame on screen, keep it above other windows, or
 * hide it.
 */
package com.jalvivik.embedding;

import com.jalvivik.jnbtools.JNBTools;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NewJNBJavaWrapper extends Frame {

	private Component m_Component;
	/**
	 * These hold the last bounds given to resizeContainer and are written nowhere else.
	 */
	private int m_left = 0;
	private int m_top = 0;
	private int m_width = 0;
	private int m_height = 0;

	public NewJNBJavaWrapper(Object thisComp) {
		// Any other argument leaves m_Component null, and setSize then throws
		// NullPointerException. An SWT control, a non-Composite one with its parent, is moved into
		// an SWT shell that SWT_AWT makes in a canvas of this frame.
		Composite comp = null;
		if (thisComp instanceof Component)
			m_Component = (Component)thisComp;
		else if (thisComp instanceof Control) {
			if (thisComp instanceof Composite)
				comp = (Composite)thisComp;
			else 
				comp = ((Control)thisComp).getParent();
			m_Component = new Canvas();
			// SWT reports size as a Point with x and y, which become the canvas width and height.
			m_Component.setSize(comp.getSize().x, comp.getSize().y);
		}
		this.setUndecorated(true);
		this.setSize(m_Component.getSize());
		this.add(m_Component);
		if (comp != null) {
			// SWT_AWT makes the shell in the canvas's native window, which addNotify creates.
			this.addNotify();
			comp.setParent(SWT_AWT.new_Shell(comp.getDisplay(), (Canvas)m_Component));
		}
	}
	
	/**
	 * This is the handle of the frame, not of the wrapped component.
	 */
	public long fetchHwnd() {
		return JNBTools.fetchHwnd(this);
	}
	
	public int getWidth() {
		return m_Component.getSize().width;
				
	}
	
	public int getHeight() {
		return m_Component.getSize().height;
	}
	
	public void mouseWheelEvent(int posX,
							int posY,
                            int clickCount,
                            int notches,
                            boolean leftDown,
                            boolean rightDown,
                            boolean middleDown,
                            boolean shiftDown,
                            boolean altDown,
                            boolean ctrlDown) {
		
		// Each true flag ORs in its extended mask. For example, rightDown and shiftDown give
		// BUTTON3_DOWN_MASK | SHIFT_DOWN_MASK.
		int modifiers = 0;
		if (leftDown ) 
			modifiers |= InputEvent.BUTTON1_DOWN_MASK;
		if (middleDown) 
			modifiers |= InputEvent.BUTTON2_DOWN_MASK;
		if (rightDown) 
			modifiers |= InputEvent.BUTTON3_DOWN_MASK;
		if (shiftDown) 
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		if (altDown) 
			modifiers |= InputEvent.ALT_DOWN_MASK;
		if (ctrlDown) 
			modifiers |= InputEvent.CTRL_DOWN_MASK;
				
		// Unit scrolling at 3 units per notch, with popupTrigger false.
		MouseWheelEvent javaEvent = 
				new MouseWheelEvent(m_Component, 
						MouseEvent.MOUSE_WHEEL,
						System.currentTimeMillis(),
						modifiers, posX, posY, 
						clickCount, false, 
						MouseWheelEvent.WHEEL_UNIT_SCROLL , 3, notches);

		// Delivers the event without the focus manager or its dispatchers handling it again.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(m_Component, javaEvent);
	}	
	
	public void bringToFront(boolean alwaysOnTop) 
	{
		// Passing false returns the frame to normal window stacking.
		this.setAlwaysOnTop(alwaysOnTop);
	}
	
	public void closeJavaControl()
	{
		// The frame is only hidden, not disposed, so its peer and wrapped component remain for
		// later use.
		this.setVisible(false);
	}
	
	public void resizeContainer(int left,int top,int width, int height) 
    {
        m_left = left;
        m_top = top;
        m_width = width;
        m_height = height;
        // The bounds of a top-level frame are in screen coordinates.
        this.setBounds(m_left,m_top,m_width,m_height);
        this.repaint();
    }	
}
