/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the .NET side of OverridesInternal: records the override registrations it is sent.
 */
public class com_jalvivik_jnbcore_OverridesInternal
{
	public static final String TYPE = "com.jalvivik.jnbcore.OverridesInternal";

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void openOverrides(String className, String baseClassName)
	{
		calls.add("openOverrides(" + className + ", " + baseClassName + ")");
	}

	public static void registerOverride(String className, String methodName, String[] parameterClassNames, String returnClassName, boolean isPublic)
	{
		calls.add("registerOverride(" + className + ", " + methodName + ", " + String.join(",", parameterClassNames) + ", " + returnClassName + ", " + isPublic + ")");
	}

	public static void closeOverrides(String className)
	{
		calls.add("closeOverrides(" + className + ")");
	}
}
