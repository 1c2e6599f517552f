/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not the real .NET type.
 */
package dotnetside.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the .NET-side dependent transaction of one Java thread. It keeps the states its
 * current transaction goes through as the XA calls drive it, refuses calls out of order, and votes
 * in dotNetPrepare from what it was sent. dotNetStart takes the XAResource flags as the resource
 * manager passes them; dotNetEnd takes the numbers JavaTM.convertFlagsToInt gives.
 */
public class com_jalvivik_transaction_DotNetDependentTM
{
	public static final String TYPE = "com.jalvivik.transaction.DotNetDependentTM";

	private static final int SUCCESS = 3, FAIL = 4, SUSPEND = 5;

	/** Every dependent transaction constructed, in order. */
	public static final List<com_jalvivik_transaction_DotNetDependentTM> instances = Collections.synchronizedList(new ArrayList<com_jalvivik_transaction_DotNetDependentTM>());

	public final String threadID;
	public volatile int timeoutSeconds;
	/** The states of the current transaction, in order: started, joined, resumed, suspended, ended, prepared, committed, rolled back, forgotten, completed. */
	public final List<String> states = Collections.synchronizedList(new ArrayList<String>());
	/** The ID sent with the last setJTATransactionCompleted. */
	public volatile String completedTransactionID;

	private long startedAt;
	private boolean failed;

	public com_jalvivik_transaction_DotNetDependentTM(String threadID, int timeoutSeconds)
	{
		this.threadID = threadID;
		this.timeoutSeconds = timeoutSeconds;
		instances.add(this);
	}

	public synchronized void dotNetStart(int flags)
	{
		if (flags == javax.transaction.xa.XAResource.TMNOFLAGS)
		{
			expect("committed", "rolled back", "forgotten", "completed", null);
			states.clear();
			startedAt = System.currentTimeMillis();
			failed = false;
			states.add("started");
		}
		else if (flags == javax.transaction.xa.XAResource.TMJOIN)
		{
			expect("started", "joined", "resumed", "ended");
			states.add("joined");
		}
		else if (flags == javax.transaction.xa.XAResource.TMRESUME)
		{
			expect("suspended");
			states.add("resumed");
		}
		else
			throw new IllegalArgumentException("Start takes no flags " + flags);
	}

	public synchronized void dotNetEnd(int flags)
	{
		expect("started", "joined", "resumed");
		if (flags == SUSPEND)
			states.add("suspended");
		else if (flags == SUCCESS || flags == FAIL)
		{
			failed |= flags == FAIL;
			states.add("ended");
		}
		else
			throw new IllegalArgumentException("End takes no flags " + flags);
	}

	/**
	 * @return "XA_OK", or the rollback status when the transaction was ended with FAIL or its
	 *         timeout has passed; a transaction that votes to roll back is rolled back.
	 */
	public synchronized String dotNetPrepare()
	{
		expect("ended");
		String vote = vote();
		states.add(vote.equals("XA_OK") ? "prepared" : "rolled back");
		return vote;
	}

	public synchronized void dotNetCommit(boolean onePhase)
	{
		expect(onePhase ? "ended" : "prepared");
		if (onePhase && !vote().equals("XA_OK"))
		{
			states.add("rolled back");
			throw new IllegalStateException("Rolled back instead of committed: " + vote());
		}
		states.add("committed");
	}

	/** A branch that is rolled back already (it voted no in prepare) stays so, and the call succeeds. */
	public synchronized void dotNetRollback()
	{
		if (!states.isEmpty() && states.get(states.size() - 1).equals("rolled back"))
			return;
		expect("started", "joined", "resumed", "suspended", "ended", "prepared");
		states.add("rolled back");
	}

	public synchronized void dotNetForget()
	{
		expect("committed", "rolled back");
		states.add("forgotten");
	}

	public void setDotNetTransactionTimeout(int seconds)
	{
		timeoutSeconds = seconds;
	}

	public synchronized void setJTATransactionCompleted(String transactionID)
	{
		completedTransactionID = transactionID;
		states.add("completed");
	}

	private String vote()
	{
		if (failed)
			return "XA_RBROLLBACK";
		if (timeoutSeconds > 0 && System.currentTimeMillis() - startedAt > timeoutSeconds * 1000L)
			return "XA_RBTIMEOUT";
		return "XA_OK";
	}

	/**
	 * Throws unless the last state is one of the given ones (null: no transaction yet).
	 */
	private void expect(String... allowed)
	{
		String last = states.isEmpty() ? null : states.get(states.size() - 1);
		for (String s : allowed)
			if (s == null ? last == null : s.equals(last))
				return;
		throw new IllegalStateException("Not allowed after " + last);
	}
}
