package com.jalvivik.jnbcore;

/**
 * An exception thrown on the other side of the bridge, as it arrives: the type name, the message
 * and the id of the exception object in the other side's object table (0 for none).
 */
public class JNBException extends Exception
{
	private final String dotNetType;
	private final long objID;

	public JNBException(String dotNetType, String message, long objID)
	{
		super(message);
		this.dotNetType = dotNetType;
		this.objID = objID;
	}

	public String getDotNetType()
	{
		return dotNetType;
	}

	public long getObjID()
	{
		return objID;
	}
}
