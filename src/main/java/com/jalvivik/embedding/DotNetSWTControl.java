/*
 * Puts a DotNetControl inside an SWT composite. The EMBEDDED style lets SWT_AWT create an AWT
 * Frame in this composite, and the canvas added to that frame attaches the .NET control once its
 * peer exists.
 */
package com.jalvivik.embedding;

import java.awt.Frame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

public class DotNetSWTControl extends Composite {

	private Frame theFrame;
	private DotNetSWTControl thisControl;
	private DotNetControl dnc;

	public DotNetSWTControl (Object control, Composite theComp) {
		super(theComp, SWT.EMBEDDED);
		
		dnc = new DotNetControl(control);
		theFrame = SWT_AWT.new_Frame(this);
		theFrame.add(dnc);
		
		thisControl = this;
	}
	
	public void wpfResize(double width, double height) {
		setEmbeddedSize(width,height);
	}
	
	public void setEmbeddedSize(double width, double height) {
		dnc.setEmbeddedSize(width,height);
	}
}
