package com.jalvivik.jnbcore;

import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.Type;

/**
 * Type conversions for the methods of generated classes.
 */
abstract class AbstractJavaProxyMethod
{
	/**
	 * Converts Java type names as Class.getName writes them ("int", "java.lang.String", "[I",
	 * "[Ljava.lang.String;"), and exception class names, to BCEL types.
	 */
	static Type[] convertArgTypes(String[] names)
	{
		Type[] types = new Type[names.length];
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].startsWith("["))
				types[i] = Type.getType(names[i].replace('.', '/'));
			else
				types[i] = Type.getType(Utility.getSignature(names[i]));
		}
		return types;
	}
}
