package com.jalvivik.jnbcore;

class CallbackInfo
{
	CallbackInfo(String methodName, String[] signature, Object[] args, long resultID) { throw new UnsupportedOperationException("issue #7"); }
}
