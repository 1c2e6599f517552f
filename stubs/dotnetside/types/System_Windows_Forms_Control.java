/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for the Windows Forms control System.Windows.Forms.Control.
 */
public class System_Windows_Forms_Control
{
	public static final String TYPE = "System.Windows.Forms.Control";

	private String text = "";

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
}
