package com.jalvivik.jnbcore;

class DotNetCallbackInfo
{
	Object getResultContext() { throw new UnsupportedOperationException("issue #5"); }
	String getMethodName() { throw new UnsupportedOperationException("issue #5"); }
	String[] getSignature() { throw new UnsupportedOperationException("issue #5"); }
	Object[] getArguments() { throw new UnsupportedOperationException("issue #5"); }
}
