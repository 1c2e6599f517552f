package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * The result slots of the calls that wait for .NET, by result context. Calls that wait for no
 * result (asynchronous ones) take a context but no slot.
 */
class CallbackResultPool
{
	/**
	 * One slot: the caller waits on it until resultAssigned is set, then takes theObject, or
	 * theException when .NET reported one.
	 */
	static class ObjectWrapper
	{
		boolean resultAssigned;
		Object theObject;
		Throwable theException;
	}

	private final Hashtable<Long, ObjectWrapper> pool = new Hashtable<Long, ObjectWrapper>();
	private long nextID = 1;

	synchronized long getNewResultContextObj()
	{
		return nextID++;
	}

	/**
	 * Reserves a slot.
	 * @return Its result context.
	 */
	Long addToPool()
	{
		Long id = Long.valueOf(getNewResultContextObj());
		pool.put(id, new ObjectWrapper());
		return id;
	}

	/**
	 * @return The slot, or null when none is reserved under id.
	 */
	ObjectWrapper getFromPool(Long id)
	{
		return pool.get(id);
	}

	void removeFromPool(Long id)
	{
		pool.remove(id);
	}
}
