package com.jalvivik.transaction;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.DotNetSide;
import com.jalvivik.jnbcore.Messages;

import dotnetside.StandInServer;
import dotnetside.types.com_jalvivik_transaction_DotNetDependentTM;

import java.util.List;
import java.util.Properties;

import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives JavaTransactionRM as a transaction manager would, against the stand-in .NET side.
 */
class JavaTransactionRMTest
{
	@BeforeAll
	static void startStandIn() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("dotNetSide.serverType", "tcp");
		props.setProperty("dotNetSide.host", "127.0.0.1");
		props.setProperty("dotNetSide.port", String.valueOf(new StandInServer().start(0)));
		DotNetSide.init(props);
		DotNetSide.setServer("default");
	}

	/** The stand-in's dependent transaction for a thread ID. */
	private static com_jalvivik_transaction_DotNetDependentTM dotNet(String threadID)
	{
		// Each test uses its own ID, so this lookup never picks up another test's transaction; if
		// no transaction has the ID, the test fails.
		for (com_jalvivik_transaction_DotNetDependentTM tm : com_jalvivik_transaction_DotNetDependentTM.instances)
			if (tm.threadID.equals(threadID))
				return tm;
		throw new AssertionError("No dependent transaction for " + threadID);
	}

	/** A new Xid object; the resource manager tells Xids apart by reference. */
	private static Xid xid()
	{
		// Every Xid has the same format and byte content, so only object identity can tell two of
		// them apart.
		return new Xid()
		{
			public int getFormatId() { return 1; }
			public byte[] getGlobalTransactionId() { return new byte[] {1}; }
			public byte[] getBranchQualifier() { return new byte[] {1}; }
		};
	}

	@Test
	void commitsInTwoPhasesAndInOne() throws XAException
	{
		JavaTransactionRM rm = new JavaTransactionRM("commit");
		Xid x = xid();
		rm.start(x, XAResource.TMNOFLAGS);
		rm.end(x, XAResource.TMSUCCESS);
		assertEquals(XAResource.XA_OK, rm.prepare(x));
		rm.commit(x, false);
		assertEquals(List.of("started", "ended", "prepared", "committed"), dotNet("commit").states);

		Xid y = xid();
		rm.start(y, XAResource.TMNOFLAGS);
		rm.end(y, XAResource.TMSUCCESS);
		rm.commit(y, true);
		// The one-phase commit skips prepare, and the list holds only this second transaction's
		// steps, not those of the first.
		assertEquals(List.of("started", "ended", "committed"), dotNet("commit").states);
	}

	@Test
	void rollsBackForgetsAndTakesANewTimeout() throws XAException
	{
		JavaTransactionRM rm = new JavaTransactionRM("rollback");
		// The timeout reaches the .NET side at once, before any transaction is started.
		assertTrue(rm.setTransactionTimeout(30));
		assertEquals(30, dotNet("rollback").timeoutSeconds);
		Xid x = xid();
		rm.start(x, XAResource.TMNOFLAGS);
		rm.end(x, XAResource.TMSUCCESS);
		rm.rollback(x);
		rm.forget(x);
		assertEquals(List.of("started", "ended", "rolled back", "forgotten"), dotNet("rollback").states);
	}

	@Test
	void aRollbackVoteInPrepareThrows() throws XAException
	{
		JavaTransactionRM rm = new JavaTransactionRM("vote");
		Xid x = xid();
		rm.start(x, XAResource.TMNOFLAGS);
		// TMFAIL makes prepare vote rollback; JTA defines XA_RBBASE and XA_RBROLLBACK as the same
		// code, and the message adds the vote's name to the localized text.
		rm.end(x, XAResource.TMFAIL);
		XAException e = assertThrows(XAException.class, () -> rm.prepare(x));
		assertEquals(XAException.XA_RBBASE, e.errorCode);
		assertEquals(Messages.getString("TRANSACTION_DOTNET_P1_RB") + "XA_RBROLLBACK", e.getMessage());
	}

	@Test
	void aDuplicateStartThrowsOtherXidsReachNothingAndAResumeIsTaken() throws XAException
	{
		JavaTransactionRM rm = new JavaTransactionRM("other");
		Xid x = xid();
		// This Xid is equal in content to x but is a different object, so the resource manager
		// treats it as unknown.
		Xid other = xid();
		rm.start(x, XAResource.TMNOFLAGS);
		assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class, () -> rm.start(x, XAResource.TMNOFLAGS)).errorCode);
		// None of these calls on the unknown Xid reaches .NET: prepare still returns XA_OK, and
		// the states stay at "started".
		rm.end(other, XAResource.TMSUCCESS);
		assertEquals(XAResource.XA_OK, rm.prepare(other));
		rm.commit(other, false);
		rm.rollback(other);
		rm.forget(other);
		assertEquals(List.of("started"), dotNet("other").states);
		// Suspend and resume take the same Xid again.
		rm.end(x, XAResource.TMSUSPEND);
		rm.start(x, XAResource.TMRESUME);
		// Suspend and resume are recorded as "suspended" and "resumed", not as "ended" and
		// "started".
		assertEquals(List.of("started", "suspended", "resumed"), dotNet("other").states);
	}

	@Test
	void aDotNetFailureBecomesAnXAException() throws XAException
	{
		JavaTransactionRM rm = new JavaTransactionRM("failure");
		Xid x = xid();
		rm.start(x, XAResource.TMNOFLAGS);
		rm.end(x, XAResource.TMSUCCESS);
		// A two-phase commit without prepare is refused on the .NET side.
		assertEquals(XAException.XAER_RMERR, assertThrows(XAException.class, () -> rm.commit(x, false)).errorCode);
		assertEquals(List.of("started", "ended"), dotNet("failure").states);
	}

	/** Narayana's transaction manager, with its object store in target. */
	private static TransactionManager narayana()
	{
		// Both property names are set to the same directory, which keeps the object store under
		// target.
		System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", "target/tx-object-store");
		System.setProperty("com.arjuna.ats.arjuna.objectstore.objectStoreDir", "target/tx-object-store");
		return com.arjuna.ats.jta.TransactionManager.transactionManager();
	}

	@Test
	void theCompletionOfAJTATransactionReachesDotNet() throws Exception
	{
		TransactionManager tm = narayana();
		JavaTransactionRM rm = new JavaTransactionRM("jta");
		tm.begin();
		tm.getTransaction().enlistResource(rm);
		// The synchronization adds the "completed" step after commit and passes the transaction
		// ID, here "jta", to the .NET side.
		rm.registerSync(tm.getTransaction());
		tm.commit();
		assertEquals(List.of("started", "ended", "committed", "completed"), dotNet("jta").states);
		assertEquals("jta", dotNet("jta").completedTransactionID);
	}

	@Test
	void aNoVoteInPrepareRollsTheJTATransactionBack() throws Exception
	{
		TransactionManager tm = narayana();
		tm.begin();
		// A second resource makes the manager run prepare rather than a one-phase commit.
		tm.getTransaction().enlistResource(new JavaTransactionRM("late"));
		tm.getTransaction().enlistResource(new JavaTransactionRM("prompt"));
		// A one-second timeout followed by a 1.1-second sleep lets late's branch expire, so it
		// votes no in prepare, commit throws RollbackException, and late's states show no
		// "prepared".
		dotNet("late").timeoutSeconds = 1;
		Thread.sleep(1100);
		assertThrows(RollbackException.class, tm::commit);
		assertEquals(List.of("started", "ended", "rolled back"), dotNet("late").states);
	}
}
