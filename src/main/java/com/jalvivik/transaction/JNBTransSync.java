package com.jalvivik.transaction;

import javax.transaction.Synchronization;

/**
 * Registered with a JTA transaction by JavaTransactionRM.registerSync: once the transaction has
 * completed, the resource manager tells the .NET side so. The .NET dependent transaction is the
 * one of the resource manager's thread, so the thread ID names it.
 */
class JNBTransSync implements Synchronization
{
	private final JavaTransactionRM rm;

	JNBTransSync(JavaTransactionRM rm)
	{
		this.rm = rm;
	}

	public void beforeCompletion()
	{
	}

	public void afterCompletion(int status)
	{
		rm.notifyTransactionCompleted(rm.getThreadID());
	}
}
