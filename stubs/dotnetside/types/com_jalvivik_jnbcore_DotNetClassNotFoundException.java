/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for the .NET exception thrown when a type is not hosted.
 */
public class com_jalvivik_jnbcore_DotNetClassNotFoundException extends RuntimeException
{
	public static final String TYPE = "com.jalvivik.jnbcore.DotNetClassNotFoundException";

	public com_jalvivik_jnbcore_DotNetClassNotFoundException(String dotNetType)
	{
		super("The type " + dotNetType + " could not be found in the loaded assemblies.");
	}

	public String get_Message()
	{
		return getMessage();
	}

	public String get_StackTrace()
	{
		StringBuilder trace = new StringBuilder();
		for (StackTraceElement e : getStackTrace())
			trace.append("   at ").append(e.getClassName()).append('.').append(e.getMethodName()).append('\n');
		return trace.toString();
	}
}
