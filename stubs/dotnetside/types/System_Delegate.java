/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import dotnetside.StandInServer;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;

/**
 * Stands in for System.Delegate: the base of the delegate types that wrap a Java callback. Each
 * delegate type has a (long callbackID) constructor and calls the callback through the callback
 * dispatcher; two delegates of one callback are equal, as .NET's equal delegates are.
 */
public class System_Delegate
{
	public static final String TYPE = "System.Delegate";

	/** The id of the Java callback this delegate calls. */
	public final long callbackID;

	public System_Delegate(long callbackID)
	{
		this.callbackID = callbackID;
	}

	/**
	 * @return A delegate of the referenced callback's type that calls it.
	 */
	public static System_Delegate of(ObjectReference callback)
	{
		try
		{
			return (System_Delegate) StandInServer.hostClass(callback.typeName).getConstructor(long.class).newInstance(Long.valueOf(callback.id));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("No delegate type " + callback.typeName, e);
		}
	}

	protected Object call(String method, String[] signature, Object... args) throws Exception
	{
		return com_jalvivik_jnbcore_DotNetCallbackDispatcher.invoke(callbackID, method, signature, args);
	}

	/** .NET has done with the delegate: the Java listener of its callback ends. */
	public void Dispose()
	{
		com_jalvivik_jnbcore_DotNetCallbackDispatcher.callback(callbackID).disposed = true;
	}

	/** The callback reference that stands for this delegate on the wire. */
	public ObjectReference reference()
	{
		return new ObjectReference(StandInServer.typeName(this), callbackID, true);
	}

	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && ((System_Delegate) o).callbackID == callbackID;
	}

	public int hashCode()
	{
		return Long.hashCode(callbackID);
	}
}
