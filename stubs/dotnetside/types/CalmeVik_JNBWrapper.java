/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the .NET control host CalmeVik.JNBWrapper: records each call with its arguments.
 */
public class CalmeVik_JNBWrapper
{
	public static final String TYPE = "CalmeVik.JNBWrapper";

	/** Every wrapper constructed, in order. */
	public static final List<CalmeVik_JNBWrapper> instances = Collections.synchronizedList(new ArrayList<CalmeVik_JNBWrapper>());

	public final Object control;
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public CalmeVik_JNBWrapper(Object control)
	{
		this.control = control;
		instances.add(this);
	}

	public void doForm(long hWnd)
	{
		calls.add("doForm(" + hWnd + ")");
	}

	public void undoForm()
	{
		calls.add("undoForm()");
	}

	public void setEmbeddedSize(double w, double h)
	{
		calls.add("setEmbeddedSize(" + w + ", " + h + ")");
	}

	public void releaseThreads()
	{
		calls.add("releaseThreads()");
	}
}
