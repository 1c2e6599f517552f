/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for the delegate type System.EventHandler.
 */
public class System_EventHandler extends System_Delegate
{
	public static final String TYPE = "System.EventHandler";

	public System_EventHandler(long callbackID)
	{
		super(callbackID);
	}

	public void Invoke(Object sender, System_EventArgs e) throws Exception
	{
		call("Invoke", new String[] { "System.Object", "System.EventArgs" }, sender, e);
	}
}
