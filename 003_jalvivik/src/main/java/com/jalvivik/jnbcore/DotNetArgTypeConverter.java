package com.jalvivik.jnbcore;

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

	static String[] convertNested(String[] names, boolean[] flags)
	{
		throw new UnsupportedOperationException("issue #4");
	}

	static boolean[] convertNestedInterfaces(boolean[] flags)
	{
		throw new UnsupportedOperationException("issue #4");
	}

	/**
	 * @return The name without array markers: "System.Int32[][]" gives "System.Int32".
	 */
	static String removeBrackets(String name)
	{
		int bracket = name.indexOf('[');
		return bracket < 0 ? name : name.substring(0, bracket);
	}

	static String getJavaWrapperType(String name)
	{
		throw new UnsupportedOperationException("issue #4");
	}
}
