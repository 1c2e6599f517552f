package com.jalvivik.jnbcore;

public class OverrideManager
{
	public static boolean isDotNetCall(String className, String methodName, String[] descriptors) { throw new UnsupportedOperationException("issue #7"); }
	public static OverrideResultInfo addOverrideCall(Object obj, String methodName, String[] descriptors, Object[] args) { throw new UnsupportedOperationException("issue #7"); }
}
