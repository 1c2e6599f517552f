package com.jalvivik.transaction;

class DotNetDependentTM
{
	DotNetDependentTM(String threadID, int timeoutInSeconds) { throw new UnsupportedOperationException("issue #10"); }
	void dotNetStart(int flags) { throw new UnsupportedOperationException("issue #10"); }
	void dotNetEnd(int flags) { throw new UnsupportedOperationException("issue #10"); }
	String dotNetPrepare() { throw new UnsupportedOperationException("issue #10"); }
	void dotNetCommit(boolean onePhase) { throw new UnsupportedOperationException("issue #10"); }
	void dotNetRollback() { throw new UnsupportedOperationException("issue #10"); }
	void dotNetForget() { throw new UnsupportedOperationException("issue #10"); }
	void setDotNetTransactionTimeout(int seconds) { throw new UnsupportedOperationException("issue #10"); }
	void setJTATransactionCompleted(String transactionID) { throw new UnsupportedOperationException("issue #10"); }
}
