/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import dotnetside.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the .NET side of OverridesInternal: records the override registrations it is sent.
 * Constructing "<class>_javaOverrides" constructs the .NET type that the Java class extends, and
 * virtual calls made inside the .NET side on that object go to the Java overrides through the
 * callback registered for it (callOverride).
 */
public class com_jalvivik_jnbcore_OverridesInternal
{
	public static final String TYPE = "com.jalvivik.jnbcore.OverridesInternal";

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** Per override type ("<class>_javaOverrides"): the .NET type it extends, the methods it overrides. */
	private static final Map<String, String> bases = new ConcurrentHashMap<String, String>();
	private static final Map<String, Set<String>> overridden = new ConcurrentHashMap<String, Set<String>>();

	/** Per object id: the override type it was constructed as, and the callback id that serves it. */
	private static final Map<Long, String> overrideTypes = new ConcurrentHashMap<Long, String>();
	private static final Map<Long, Long> callbackIDs = new ConcurrentHashMap<Long, Long>();

	public static void openOverrides(String className, String baseClassName)
	{
		calls.add("openOverrides(" + className + ", " + baseClassName + ")");
		bases.put(className + "_javaOverrides", baseClassName);
	}

	public static void registerOverride(String className, String methodName, String[] parameterClassNames, String returnClassName, boolean isPublic)
	{
		calls.add("registerOverride(" + className + ", " + methodName + ", " + String.join(",", parameterClassNames) + ", " + returnClassName + ", " + isPublic + ")");
		overridden.computeIfAbsent(className + "_javaOverrides", c -> ConcurrentHashMap.newKeySet()).add(methodName);
	}

	public static void closeOverrides(String className)
	{
		calls.add("closeOverrides(" + className + ")");
	}

	public static void registerOverrideObject(long objID, long callbackID)
	{
		callbackIDs.put(Long.valueOf(objID), Long.valueOf(callbackID));
	}

	/**
	 * @return The .NET type to construct for a type name: the base of an override type, else the
	 *         name itself.
	 */
	public static String baseOf(String type)
	{
		return bases.getOrDefault(type, type);
	}

	/**
	 * Notes the object constructed for a type name.
	 * @return Its id.
	 */
	public static long constructed(long objID, String type)
	{
		if (bases.containsKey(type))
			overrideTypes.put(Long.valueOf(objID), type);
		return objID;
	}

	/**
	 * A virtual call made inside the .NET side: where the Java class of the object overrides the
	 * method, the Java override runs.
	 * @return Whether it ran.
	 */
	public static boolean callOverride(Object target, String method) throws Exception
	{
		Long id = Long.valueOf(StandInServer.idOf(target));
		String type = overrideTypes.get(id);
		Long callbackID = callbackIDs.get(id);
		if (type == null || callbackID == null || !overridden.get(type).contains(method))
			return false;
		com_jalvivik_jnbcore_DotNetCallbackDispatcher.invoke(callbackID.longValue(), method, new String[0], new Object[0]);
		return true;
	}
}
