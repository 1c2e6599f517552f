/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not a real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for the delegate type Demo.Transform, which maps an object to an object.
 */
public class Demo_Transform extends System_Delegate
{
	public static final String TYPE = "Demo.Transform";

	public Demo_Transform(long callbackID)
	{
		super(callbackID);
	}

	public Object Invoke(Object o) throws Exception
	{
		return call("Invoke", new String[] { "System.Object" }, o);
	}
}
