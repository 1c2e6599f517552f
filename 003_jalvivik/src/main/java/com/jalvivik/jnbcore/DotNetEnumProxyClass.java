package com.jalvivik.jnbcore;

class DotNetEnumProxyClass extends AbstractJavaProxyClass
{
	DotNetEnumProxyClass()
	{
		super(null, null, new String[0], false, false, false, false, false);
		throw new UnsupportedOperationException("issue #4");
	}
}
