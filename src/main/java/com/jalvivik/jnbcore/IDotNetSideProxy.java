package com.jalvivik.jnbcore;

/**
 * A connection to a .NET host. Calls name the .NET type or the object id, the member, and the
 * .NET type names of the parameters; the arguments are already converted for the wire. Object
 * results come back as Java proxies. An exception thrown on the .NET side arrives as a
 * JNBException.
 */
public interface IDotNetSideProxy
{
	String getName();

	void poll() throws JNBException;

	long construct(String type, String[] types, Object[] args) throws JNBException;

	void voidVirtualCall(long objID, String method, String[] types, Object[] args) throws JNBException;

	Object objectVirtualCall(long objID, String method, String[] types, Object[] args) throws JNBException;

	void voidStaticCall(String type, String method, String[] types, Object[] args) throws JNBException;

	boolean booleanStaticCall(String type, String method, String[] types, Object[] args) throws JNBException;

	Object objectStaticCall(String type, String method, String[] types, Object[] args) throws JNBException;

	Object getObjectInstanceProperty(long objID, String property, String propertyType, String[] types, Object[] args) throws JNBException;

	void release(long objID) throws JNBException;
}
