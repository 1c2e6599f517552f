package com.jalvivik.jnbcore;

class CallbackResultPool
{
	static class ObjectWrapper
	{
		boolean resultAssigned;
		Object theObject;
		Throwable theException;
	}

	long getNewResultContextObj() { throw new UnsupportedOperationException("issue #7"); }
	Long addToPool() { throw new UnsupportedOperationException("issue #7"); }
	ObjectWrapper getFromPool(Long id) { throw new UnsupportedOperationException("issue #7"); }
	void removeFromPool(Long id) { throw new UnsupportedOperationException("issue #7"); }
}
