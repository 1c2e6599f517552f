package com.jalvivik.jnbcore;

class DotNetClassRegistry
{
	static boolean isPresent(String name) { throw new UnsupportedOperationException("issue #4"); }
	static String[] filterClasses(String[] names) { throw new UnsupportedOperationException("issue #4"); }
	static String getSubstituteProxy(String parent, String name) { throw new UnsupportedOperationException("issue #4"); }
	static Class getClass(String name) { throw new UnsupportedOperationException("issue #4"); }
	static void setSuperclassChain(String name, String[] chain) { throw new UnsupportedOperationException("issue #4"); }
	static void setByValueCode(String name, int code) { throw new UnsupportedOperationException("issue #4"); }
	static void setPresent(String name) { throw new UnsupportedOperationException("issue #4"); }
}
