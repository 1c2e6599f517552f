/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for System.EventArgs, the argument of an event that carries no data.
 */
public class System_EventArgs
{
	public static final String TYPE = "System.EventArgs";

	public static final System_EventArgs Empty = new System_EventArgs();
}
