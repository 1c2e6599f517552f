/*
 * Adapts JTA XA resource calls to a DotNetDependentTM created per thread id, which carries out the
 * matching .NET operations. start stores the Xid of the current transaction, and commit, end,
 * forget, prepare and rollback forward only when they receive that same Xid object. The timeout is
 * held here and mirrored into the .NET manager.
 */
package com.jalvivik.transaction;

import com.jalvivik.jnbcore.Messages;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class implements the JTA XA Resource Manager interface.  The calls for
 * the current transaction are forwarded to a DotNetDependentTM, which carries
 * out the corresponding .NET transaction operations.
 */
public class JavaTransactionRM implements XAResource {

    /**
     * Set only by start. Matched with == everywhere, so an equal but distinct Xid instance is
     * ignored.
     */
    private Xid myTransactionID;
    private DotNetDependentTM myDotNetTM;
    /**
     * The .NET manager gets this 600-second default at construction; setTransactionTimeout later
     * updates both copies.
     */
    private int timeoutInSeconds = 600;
    private String myThreadID;

    public JavaTransactionRM(String threadID) {
        myThreadID = threadID;
        myDotNetTM = new DotNetDependentTM(myThreadID, timeoutInSeconds);
    }

    public String getThreadID() {
        return myThreadID;
    }


    /**
     * Notifies the DotNetDependentTM that the JTA transaction has completed.
     */
    public void notifyTransactionCompleted(String transactionID) {
        myDotNetTM.setJTATransactionCompleted(transactionID);
    }

    public void registerSync(Transaction JTATxn) throws IllegalStateException, RollbackException, SystemException {
      JTATxn.registerSynchronization(new JNBTransSync(this));
    }


    public void commit(Xid transactionID, boolean onePhase) throws XAException {
        if (transactionID == this.myTransactionID) {
            myDotNetTM.dotNetCommit(onePhase);
        }
    }

    public void end(Xid transactionID, int transactionFlags) throws XAException {
        if (transactionID == this.myTransactionID) {
            // The JTA flags are translated through JavaTM.convertFlagsToInt before they reach the
            // .NET side.
            myDotNetTM.dotNetEnd(JavaTM.convertFlagsToInt(transactionFlags));
        }
    }

    public void forget(Xid transactionID) throws XAException {
        if (transactionID == this.myTransactionID) {
            myDotNetTM.dotNetForget();
        }
    }

    public int getTransactionTimeout () throws XAException {
        return timeoutInSeconds;
    }

    public boolean isSameRM(XAResource resourceManager) throws XAException {
        // Only the identical instance counts as the same resource manager, even if another has the
        // same thread id.
        if (resourceManager == this) {
            return true;
        }
        return false;
    }

    public int prepare(Xid transactionID) throws XAException {
        int returnStatus;
        if (transactionID == myTransactionID) {
            String prepareStatus = myDotNetTM.dotNetPrepare();
            // Only the exact status string "XA_OK" counts as success. Any other text fails the
            // prepare with an XA_RBBASE error code and is appended to the message.
            if (prepareStatus.equals("XA_OK")) {
                returnStatus = XAResource.XA_OK;
            }
            else {
                String errorMsg = Messages.getString("TRANSACTION_DOTNET_P1_RB") + prepareStatus;
                XAException xae = new XAException(errorMsg);
                xae.errorCode = XAException.XA_RBBASE;
                throw xae;
            }
        }
        // A non-matching Xid also returns XA_OK, without calling .NET.
        returnStatus = XAResource.XA_OK;
        return returnStatus; // always return XA_OK unless an exception is thrown
    }

    public Xid[] recover(int flags) throws XAException {
        // No in-doubt transactions are ever reported for recovery.
        return new Xid[0];
    }

    public void rollback(Xid transactionID) throws XAException {
        if (transactionID == myTransactionID)
            myDotNetTM.dotNetRollback();
    }

    public boolean setTransactionTimeout(int timeout) throws XAException {
        timeoutInSeconds = timeout;
        myDotNetTM.setDotNetTransactionTimeout(timeout);
        return true;

    }

    public void start(Xid transactionID, int flags) throws XAException {
        // TMJOIN and TMRESUME replace the stored Xid without checking it.
        switch (flags) {
        case XAResource.TMJOIN:
            myTransactionID = transactionID;
            myDotNetTM.dotNetStart(flags);
            break;
        case XAResource.TMRESUME:
            myTransactionID = transactionID;
            myDotNetTM.dotNetStart(flags);
            break;
        default :
            // Other flags are rejected with XAER_DUPID when this Xid object is already the current
            // one.
            if (transactionID == myTransactionID)
                throw new XAException(XAException.XAER_DUPID);
            myTransactionID = transactionID;
            myDotNetTM.dotNetStart(flags);
            break;
        }

    }
}
