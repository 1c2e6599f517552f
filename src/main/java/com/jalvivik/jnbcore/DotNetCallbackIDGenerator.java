package com.jalvivik.jnbcore;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the ids under which Java callback objects are known on both sides.
 */
class DotNetCallbackIDGenerator
{
	private static final AtomicLong nextID = new AtomicLong(1);

	static long getNewID()
	{
		return nextID.getAndIncrement();
	}
}
