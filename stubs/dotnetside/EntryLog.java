/*
 * STAND-IN: part of the stand-in of the .NET entry library (stubs/native/JNBJavaEntry.c); not
 * part of the bridge.
 */
package dotnetside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The calls the native stand-in of the entry library took, so that tests can read them.
 */
public class EntryLog
{
	/** Each call as name(arguments), in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** Called by the native stand-in for each init call and for setAssemblies. */
	public static void record(String name, Object[] args)
	{
		String list = Arrays.deepToString(args);
		calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
	}
}
