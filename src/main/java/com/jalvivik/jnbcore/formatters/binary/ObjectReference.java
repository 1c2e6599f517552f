package com.jalvivik.jnbcore.formatters.binary;

/**
 * A reference to an object kept in its owner's object table, as it crosses the wire: an object
 * reference (type name and object id) or a callback reference (interface name and callback id).
 */
public final class ObjectReference
{
	public final String typeName;
	public final long id;
	public final boolean isCallback;

	public ObjectReference(String typeName, long id, boolean isCallback)
	{
		this.typeName = typeName;
		this.id = id;
		this.isCallback = isCallback;
	}
}
