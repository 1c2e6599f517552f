package com.jalvivik.jnbcore;

class DotNetWrapperFactory
{
	static Object makeDotNetString(String s) { throw new UnsupportedOperationException("issue #4"); }
	static Object makeDotNetArray(Object a) { throw new UnsupportedOperationException("issue #4"); }
	static Object makeDotNetEnum(Object e) { throw new UnsupportedOperationException("issue #4"); }
}
