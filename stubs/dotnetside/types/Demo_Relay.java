/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not a real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for Demo.Relay, .NET code that calls the delegates it is given.
 */
public class Demo_Relay
{
	public static final String TYPE = "Demo.Relay";

	/** The sum of what the delegate gives for each word. */
	public static int Total(Demo_Measure m, String[] words) throws Exception
	{
		int sum = 0;
		for (String w : words)
			sum += m.Invoke(w);
		return sum;
	}

	public static Object Apply(Demo_Transform t, Object value) throws Exception
	{
		return t.Invoke(value);
	}
}
