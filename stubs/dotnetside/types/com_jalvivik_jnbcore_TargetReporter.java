/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for the .NET-side TargetReporter, which tells whether the proxies were generated for
 * a Java 1.1 target.
 */
public class com_jalvivik_jnbcore_TargetReporter
{
	public static final String TYPE = "com.jalvivik.jnbcore.TargetReporter";

	/** The stand-in's own setting of the proxies' target. */
	public static volatile boolean target11 = false;

	public static boolean is1_1()
	{
		return target11;
	}
}
