package com.jalvivik.transaction;

import javax.transaction.Synchronization;

class JNBTransSync implements Synchronization
{
	JNBTransSync(JavaTransactionRM rm) { throw new UnsupportedOperationException("issue #10"); }
	public void beforeCompletion() { }
	public void afterCompletion(int status) { }
}
