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

/**
 * AWT canvas whose native window hosts a Windows Forms or WPF control. The .NET side attaches
 * through a JNBWrapper using this canvas's window handle.
 */
public class DotNetControl extends Canvas implements MessageKeys,
		HierarchyListener {

	private JNBWrapper wrapper;
	private DotNetControl thisDNC;
	private Object theControl; // the .NET control to be embedded into this
	// AWT canvas
	long hWnd;

	public DotNetControl(Object theControl) {
		// "theControl" must be an instance of System.Windows.Control, either
		// WF or WPF
		super();

		// Objects that are not controls are rejected before any wrapper or listener exists.
		if (!isWindowsControl(theControl))
			throw new IllegalArgumentException(Messages
					.getString("DOTNETCONTROL_CONSTRUCTOR"));
		this.theControl = theControl;
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ce) {
				DotNetControl.this.getSize();
			}
		});
		this.addHierarchyListener(this);
		// Lets the deferred Runnables below query this canvas's displayability.
		thisDNC = this;
	}

	/**
	 * The Windows Forms control type must resolve, or IllegalArgumentException is thrown. The WPF
	 * type is optional, and when it is absent only Windows Forms controls pass.
	 */
	private boolean isWindowsControl(Object theControl) {
		Class cwf = null, cwpf = null;
		try {
			cwf = ClassHelper
					.forName("System.Windows.Forms.Control");
			try {
				cwpf = ClassHelper
						.forName("System.Windows.Controls.Control");
			} catch (java.lang.ClassNotFoundException e1) {

			}
			if (cwf.isInstance(theControl) || cwpf != null
					&& cwpf.isInstance(theControl))
				return true;
			return false;
		} catch (java.lang.ClassNotFoundException e) {
			throw new IllegalArgumentException(Messages
					.getString("DOTNETCONTROL_ISWINDOWSCONTROL"));
		}
	}

	/**
	 * The native peer and its handle exist only after super.addNotify(). A wrapper from an earlier
	 * display is detached and its threads released before a new one is bound to the new handle.
	 */
	public void addNotify() {
		super.addNotify();
		hWnd = JNBTools.fetchHwnd(this);
		if (wrapper != null) {
			wrapper.undoForm();
			wrapper.releaseThreads();
		}
		wrapper = new JNBWrapper(theControl);
		wrapper.doForm(hWnd);
	}
	
	public void removeNotify(){
		// Detaches before super.removeNotify() destroys the peer that owns hWnd.
		wrapper.undoForm();
		super.removeNotify();
		
	}

	public void hierarchyChanged(HierarchyEvent e) {
		// Only showing or parent changes matter. All other hierarchy events are ignored.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != HierarchyEvent.SHOWING_CHANGED
				&& (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != HierarchyEvent.PARENT_CHANGED)
			return;
		boolean doingForm = ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED);
		if (doingForm){ 
			// Runs later on the event dispatch thread, so displayability is read after the change.
			// The control is detached if the canvas is not displayable and attached with the last
			// fetched hWnd if it is.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					if (wrapper != null && !thisDNC.isDisplayable()) {
						wrapper.undoForm();
					}
					if (wrapper != null && thisDNC.isDisplayable()) {
						wrapper.doForm(hWnd);
					}
				}

			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					if (wrapper != null && !thisDNC.isDisplayable()) {
						wrapper.undoForm();
					}
					if (wrapper != null && thisDNC.isDisplayable()) {
						wrapper.doForm(hWnd);
					}
					
				}
			});
		}
	}

	/**
	 * One-shot task. It releases the wrapper's threads, then cancels its own Timer so it never
	 * runs again.
	 */
	class ReleaseThreadsTask extends TimerTask {
		private JNBWrapper theWrapper;
		private Timer theTimer;

		public ReleaseThreadsTask(JNBWrapper theWrapper, Timer theTimer) {
			this.theWrapper = theWrapper;
			this.theTimer = theTimer;
		}

		@Override
		public void run() {
			theWrapper.releaseThreads();
			theTimer.cancel();
		}

	}
}
