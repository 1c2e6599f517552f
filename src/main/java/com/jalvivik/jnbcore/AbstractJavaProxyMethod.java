package com.jalvivik.jnbcore;

import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.Type;

/**
 * Type conversions for the methods of generated classes.
 */
abstract class AbstractJavaProxyMethod
{
	/**
	 * Converts type names to BCEL types: the .NET names of primitives and String ("System.Int32"),
	 * and Java names as Class.getName writes them ("int", "java.lang.String", "[I",
	 * "[Ljava.lang.String;", exception classes).
	 */
	static Type[] convertArgTypes(String[] names)
	{
		Type[] types = new Type[names.length];
		for (int i = 0; i < names.length; i++)
		{
			if (DotNetArgTypeConverterJ2N.isPrimitiveOrString(names[i]))
				types[i] = DotNetArgTypeConverterJ2N.getBcelConversionType(names[i]);
			else if (names[i].startsWith("["))
				types[i] = Type.getType(names[i].replace('.', '/'));
			else
				types[i] = Type.getType(Utility.getSignature(names[i]));
		}
		return types;
	}
}
