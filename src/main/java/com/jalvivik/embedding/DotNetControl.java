/*
 * Hosts a .NET control in an AWT Canvas. The constructor accepts only an object that is an
 * instance of System.Windows.Forms.Control, or of System.Windows.Controls.Control when that class
 * can be found, both looked up through ClassHelper. Each addNotify fetches the canvas's native
 * window handle and builds a fresh JNBWrapper that attaches the control to it with doForm.
 * removeNotify detaches the control and releases its threads before the peer goes. Hierarchy
 * changes queue a doForm or undoForm on the event thread, depending on whether the canvas is
 * displayable, and size requests pass straight to the wrapper.
 */
package com.jalvivik.embedding;

import CalmeVik.JNBWrapper;

import com.jalvivik.jnbcore.ClassHelper;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbtools.JNBTools;

import java.awt.Canvas;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class DotNetControl extends Canvas implements MessageKeys, HierarchyListener {

	private JNBWrapper wrapper;
	private Object theControl;
	/**
	 * Lets the anonymous Runnables in hierarchyChanged reach this canvas.
	 */
	private DotNetControl thisDNC;
	
	/**
	 * Native handle of this canvas. It stays 0 until the first addNotify, and the hierarchy
	 * callbacks reuse it when they reattach.
	 */
	long hWnd;

	public DotNetControl(Object control) {
		super();
		
		// check that the control is proper
		
		if (!isWindowsControl(control))
			throw new IllegalArgumentException(Messages.getString("DOTNETCONTROL_CONSTRUCTOR"));
		
		theControl = control;
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				getSize();
			} 
		});
		
		addHierarchyListener(this);
		thisDNC = this;
	}
	
	/**
	 * A missing Forms class is an error (IllegalArgumentException), not a false result. The
	 * Controls class is optional: when it is not found it stays null, and only the Forms check
	 * decides.
	 */
	private boolean isWindowsControl(Object control) {
		Class System_Windows_Forms_Control = null;
		Class System_Windows_Controls_Control = null;
		
		try {
			System_Windows_Forms_Control = ClassHelper.forName("System.Windows.Forms.Control");
		}
		catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException(Messages.getString("DOTNETCONTROL_ISWINDOWSCONTROL"));
		}
		
		try {
			System_Windows_Controls_Control = ClassHelper.forName("System.Windows.Controls.Control");
		}
		catch (ClassNotFoundException ex) {
			// do nothing
		}
		
		// check that the given object is-a System.Windows.Forms.Control or System.Windows.Controls.Control object
		
		if (!System_Windows_Forms_Control.isInstance(control) &&
				(System_Windows_Controls_Control == null || !System_Windows_Controls_Control.isInstance(control))) 
			return false;
		
		return true;
	}
	
	/**
	 * Runs once on its Timer: it releases the wrapper's threads and then cancels that same Timer,
	 * so nothing more is scheduled on it.
	 */
	class ReleaseThreadsTask extends TimerTask {
		private Timer theTimer;
		private JNBWrapper theWrapper;

		public ReleaseThreadsTask(JNBWrapper theWrapper, Timer theTimer) {
			this.theWrapper = theWrapper;
			this.theTimer = theTimer;
		}
		
		public void run() {
			theWrapper.releaseThreads();
			theTimer.cancel();
		}
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		
		// The handle exists only after super.addNotify has created the native peer, so this order
		// is required.
		hWnd = JNBTools.fetchHwnd(this);
		// A wrapper left from an earlier addNotify without a removeNotify is detached first, so
		// the control is not attached twice.
		if (wrapper != null) {
			wrapper.undoForm();
			wrapper.releaseThreads();
		}
		
		wrapper = new JNBWrapper(theControl);
		wrapper.doForm(hWnd);
	}
	
	@Override
	public void removeNotify() {
		// Detaches the form and releases its threads before super.removeNotify() destroys the
		// native window; the next addNotify builds a new wrapper. It relies on addNotify having
		// run first, since wrapper is only set there.
		wrapper.undoForm();
		wrapper.releaseThreads();
		wrapper = null;
		
		super.removeNotify();
	}
	
	public void hierarchyChanged(HierarchyEvent e) {
		// Only showing or parent changes matter; every other hierarchy flag is ignored.
		if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
		|| ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED)) {
			boolean remapping = false;
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED) {
				remapping = true;	
			}
			
			if (remapping) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// This runs later on the event thread, so it reads the displayable state
						// and wrapper as they are then. Wrapper may have become null through
						// removeNotify in the meantime, which is why it is checked again.
						if (wrapper != null && !thisDNC.isDisplayable())
							wrapper.undoForm();
						if (wrapper != null && thisDNC.isDisplayable())
							wrapper.doForm(hWnd);
					}
	            });
			}
			else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (wrapper != null && !thisDNC.isDisplayable())
							wrapper.undoForm();
						if (wrapper != null && thisDNC.isDisplayable())
							wrapper.doForm(hWnd);
					}
	            });
			}
		}
		else {
			// do nothing
		}
	}
	
	public void wpfResize(double width, double height) {
		setEmbeddedSize(width,height);
	}
	
	/**
	 * Throws NullPointerException before the first addNotify or after removeNotify, because
	 * wrapper is null then.
	 */
	public void setEmbeddedSize(double width, double height) {
		wrapper.setEmbeddedSize(width,height);
	}
}
