package com.jalvivik.jnbcore;

import org.apache.bcel.generic.Type;

abstract class AbstractJavaProxyMethod
{
	static Type[] convertArgTypes(String[] names)
	{
		throw new UnsupportedOperationException("issue #4");
	}
}
