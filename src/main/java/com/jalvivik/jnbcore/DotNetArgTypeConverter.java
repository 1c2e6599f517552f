package com.jalvivik.jnbcore;

import org.apache.bcel.Const;
import org.apache.bcel.generic.Type;

/**
 * Converts .NET type names to the names of their Java proxies.
 */
class DotNetArgTypeConverter
{
	private DotNetArgTypeConverter()
	{
	}

	/**
	 * Nested and generic names: "Outer+Inner" gives "Outer$Inner", "IList`1" gives "IList__1".
	 */
	static String convertNested(String name)
	{
		if (name == null)
			return null;
		return name.replace('+', '$').replace("`", "__");
	}

	static String[] convertNested(String[] names)
	{
		if (names == null)
			return null;
		String[] converted = new String[names.length];
		for (int i = 0; i < names.length; i++)
			converted[i] = convertNested(names[i]);
		return converted;
	}

	/**
	 * Converts the type names inside member strings ("method|Find|Outer+Inner|IList`1"). No
	 * member is added or dropped, so the isStatic flags stay parallel to the result.
	 */
	static String[] convertNested(String[] members, boolean[] isStatic)
	{
		return convertNested(members);
	}

	/**
	 * @return A copy of the isStatic flags that run parallel to the converted members.
	 */
	static boolean[] convertNestedInterfaces(boolean[] isStatic)
	{
		return isStatic == null ? null : isStatic.clone();
	}

	/**
	 * The reverse of convertNested: the .NET name of a proxy's type, as calls name it on the wire.
	 */
	static String toDotNetName(String javaName)
	{
		return javaName.replace('$', '+').replace("__", "`");
	}

	/**
	 * @return The name without array markers: "System.Int32[][]" gives "System.Int32".
	 */
	static String removeBrackets(String name)
	{
		int bracket = name.indexOf('[');
		return bracket < 0 ? name : name.substring(0, bracket);
	}

	/**
	 * @return The Java wrapper class of the Java type a .NET type maps to: "System.Int32" gives
	 *         "java.lang.Integer", "System.UInt32" (held in a long) gives "java.lang.Long".
	 */
	static String getJavaWrapperType(String name)
	{
		return getJavaWrapperType(DotNetArgTypeConverterJ2N.convertOneArgType(name));
	}

	/**
	 * @return The wrapper class of a primitive type; a reference type gives its own name.
	 */
	static String getJavaWrapperType(Type t)
	{
		switch (t.getType())
		{
		case Const.T_BOOLEAN: return "java.lang.Boolean";
		case Const.T_BYTE: return "java.lang.Byte";
		case Const.T_SHORT: return "java.lang.Short";
		case Const.T_INT: return "java.lang.Integer";
		case Const.T_LONG: return "java.lang.Long";
		case Const.T_FLOAT: return "java.lang.Float";
		case Const.T_DOUBLE: return "java.lang.Double";
		case Const.T_CHAR: return "java.lang.Character";
		default: return t.toString();
		}
	}
}
