package com.jalvivik.jnbcore;

import org.apache.bcel.generic.Type;

/**
 * Proxy for a .NET enum value made from a Java enum: System.DotNetEnum holds the Java enum and
 * implements the .NET interfaces of System.Enum through generated stubs. Java 5 only, so its class
 * file is always version 49.0.
 */
class DotNetEnumProxyClass extends DotNetStringProxyClass
{
	private static final String[] INTERFACES = { DOTNETWRAPPER, "System.IComparable", "System.IFormattable",
			"System.IConvertible" };

	DotNetEnumProxyClass()
	{
		super("System.DotNetEnum", Type.OBJECT, "enumValue", INTERFACES, true);
	}
}
