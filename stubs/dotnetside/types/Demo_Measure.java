/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not a real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for the delegate type Demo.Measure, which gives a number for a string.
 */
public class Demo_Measure extends System_Delegate
{
	public static final String TYPE = "Demo.Measure";

	public Demo_Measure(long callbackID)
	{
		super(callbackID);
	}

	public int Invoke(String s) throws Exception
	{
		return ((Integer) call("Invoke", new String[] { "System.String" }, s)).intValue();
	}
}
