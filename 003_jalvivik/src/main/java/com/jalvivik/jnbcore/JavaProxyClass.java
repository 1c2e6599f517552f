package com.jalvivik.jnbcore;

/**
 * Generates the Java proxy of one .NET class or interface.
 */
class JavaProxyClass extends AbstractDotNetWrapperProxyClass
{
	static void resetDefinedMethods()
	{
		throw new UnsupportedOperationException("issue #4");
	}

	JavaProxyClass(String name, String parent, String[] interfaces, String[] members, boolean[] isStatic,
			boolean hasDefaultConst, boolean isValueType, boolean is50Targeted, boolean is50Binary,
			boolean isEvalLicense, String[] genTypeParms, boolean isLabeledEnum)
	{
		super(name, parent, interfaces, false, false, false, false, false);
		throw new UnsupportedOperationException("issue #4");
	}

	JavaProxyClass(String name, String[] interfaces, String[] members, boolean[] isStatic,
			boolean is50Targeted, boolean is50Binary, boolean isEvalLicense)
	{
		super(name, null, interfaces, true, true, false, false, false);
		throw new UnsupportedOperationException("issue #4");
	}
}
