/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Windows Forms control System.Windows.Forms.Control. PerformClick calls the
 * virtual OnClick, whose base raises the Click event.
 */
public class System_Windows_Forms_Control
{
	public static final String TYPE = "System.Windows.Forms.Control";

	private String text = "";

	/** The handlers of the Click event. */
	public final List<System_EventHandler> click = new CopyOnWriteArrayList<System_EventHandler>();

	public System_Windows_Forms_Control()
	{
	}

	public String get_Text()
	{
		return text;
	}

	public void set_Text(String value)
	{
		text = value;
	}

	public void add_Click(System_EventHandler h)
	{
		click.add(h);
	}

	public void remove_Click(System_EventHandler h)
	{
		click.remove(h);
	}

	public void PerformClick() throws Exception
	{
		// a virtual call: the override of a Java class that extends this one runs instead
		if (!com_jalvivik_jnbcore_OverridesInternal.callOverride(this, "OnClick"))
			OnClick();
	}

	/** Raises Click. */
	public void OnClick() throws Exception
	{
		for (System_EventHandler h : click)
			h.Invoke(this, System_EventArgs.Empty);
	}
}
