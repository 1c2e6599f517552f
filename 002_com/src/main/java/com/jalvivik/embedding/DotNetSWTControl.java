package com.jalvivik.embedding;

import java.awt.Frame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

public class DotNetSWTControl extends Composite{

	private Frame theFrame;

	/**
	 * SWT_AWT.new_Frame needs an SWT.EMBEDDED composite. The resulting AWT frame hosts the
	 * DotNetControl canvas.
	 */
	public DotNetSWTControl(Object theControl, Composite parent) {
		// "theControl" must be an instance of System.Windows.Control, either
		// WF or WPF
		super(parent, SWT.EMBEDDED);
		DotNetControl theDNC = new DotNetControl(theControl);
		theFrame = SWT_AWT.new_Frame(this);
		theFrame.add(theDNC);		
	}

}
