/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for System.Object.
 */
public class System_Object
{
	public static final String TYPE = "System.Object";

	public System_Object()
	{
	}
}
