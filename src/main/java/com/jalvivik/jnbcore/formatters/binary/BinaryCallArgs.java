package com.jalvivik.jnbcore.formatters.binary;

import com.jalvivik.jnbcore.CallArgs;

import java.util.Hashtable;

/**
 * The communications layer uses this class to send options to the
 * formatter which transforms call data into data streams.
 */
final class BinaryCallArgs implements CallArgs 
{
    /**
     * Hashtable rejects null keys and values. That is why setArg turns a null value into a
     * removal, and why getArg returns null both for an argument never set and for one cleared.
     */
    Hashtable argTable;

    // constructors

    public BinaryCallArgs() {
	argTable = new Hashtable();
    }

    // methods

    public void setArg(String arg, Object data) {
	// A null value removes the argument.
	if (data == null)
	    argTable.remove(arg);
	else
	    argTable.put(arg, data);
    }

    public Object getArg(String arg) {
	return argTable.get(arg);
    }
}
