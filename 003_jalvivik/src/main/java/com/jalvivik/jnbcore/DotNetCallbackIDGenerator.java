package com.jalvivik.jnbcore;

class DotNetCallbackIDGenerator
{
	static long getNewID() { throw new UnsupportedOperationException("issue #5"); }
}
