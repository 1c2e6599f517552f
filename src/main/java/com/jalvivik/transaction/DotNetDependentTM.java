package com.jalvivik.transaction;

import javax.transaction.xa.XAException;

/***********************************************************
* This is the wrapper for com.jalvivik.transaction.DotNetDependentTM,
* the .NET-side dependent transaction of one Java thread.
************************************************************/

public class DotNetDependentTM extends com.jalvivik.jnbcore.DotNetObjectBase
{

        /***********************************************************
         * Constructor
         * @param internalConstructorMarker The internal constructor marker.
         * @param theID The ID assigned to the .NET-side object.
         ************************************************************/
        protected DotNetDependentTM(com.jalvivik.jnbcore.InternalConstructorMarker internalConstructorMarker,
            java.lang.String theID)
        {
            super(internalConstructorMarker, theID);
        }

        /***********************************************************
         * Constructor
         * @param internalConstructorMarker The internal constructor marker.
         * @param theID The ID assigned to the .NET-side object.
         * @param objID The object ID.
         ************************************************************/
        protected DotNetDependentTM(com.jalvivik.jnbcore.InternalConstructorMarker internalConstructorMarker,
            java.lang.String theID, long objID)
        {
            super(internalConstructorMarker, theID, objID);
        }

		// Constructors
        /***********************************************************
         * Constructor, which calls the corresponding .NET-side constructor
         * and registers the new object.
         * @param threadID The Java thread whose transactions the .NET side joins.
         * @param timeoutSeconds The transaction timeout.
         ************************************************************/
        public DotNetDependentTM(String threadID, int timeoutSeconds)
        {
                super(marker, "com.jalvivik.transaction.DotNetDependentTM");
                Object [] args = convertArgsFromJava (new String [] {"System.String", "System.Int32"}, new Object[]{threadID, Integer.valueOf(timeoutSeconds)});
                try
                {
                    register(myDotNetSideProxy.construct("com.jalvivik.transaction.DotNetDependentTM", new java.lang.String [] {"System.String", "System.Int32"}, args));
                }
                catch (Throwable e)
                {
                    if (e instanceof com.jalvivik.jnbcore.JNBException)
                    {
                        com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
                    }
                    else
                    {
						if (e instanceof Error)
							throw ((Error) e);
						else
							throw ((RuntimeException) e);
                    }
                }
        }


		// Proxy methods
        /***********************************************************
         * Corresponding .NET method; the flags are the XAResource flags as JavaTransactionRM.start passes them.
         ************************************************************/
        public void dotNetStart(int flags) throws XAException
        {
                voidXACall("dotNetStart", new String [] {"System.Int32"}, new Object[]{Integer.valueOf(flags)});
        }

        /***********************************************************
         * Corresponding .NET method; the flags are the numbers of JavaTM.convertFlagsToInt.
         ************************************************************/
        public void dotNetEnd(int flags) throws XAException
        {
                voidXACall("dotNetEnd", new String [] {"System.Int32"}, new Object[]{Integer.valueOf(flags)});
        }

        /***********************************************************
         * Corresponding .NET method.
         * @return The .NET vote: "XA_OK", or the name of another status.
         ************************************************************/
        public String dotNetPrepare() throws XAException
        {
                try
                {
                    com.jalvivik.jnbcore.IDotNetSideProxy proxy = myDotNetSideProxy;
                    return (String) proxy.objectVirtualCall(theObjID, "dotNetPrepare", new String [] {}, new Object[]{});
                }
                catch (Throwable e)
                {
                    throw xaException(e);
                }
        }

        public void dotNetCommit(boolean onePhase) throws XAException
        {
                voidXACall("dotNetCommit", new String [] {"System.Boolean"}, new Object[]{Boolean.valueOf(onePhase)});
        }

        public void dotNetRollback() throws XAException
        {
                voidXACall("dotNetRollback", new String [] {}, new Object[]{});
        }

        public void dotNetForget() throws XAException
        {
                voidXACall("dotNetForget", new String [] {}, new Object[]{});
        }

        public void setDotNetTransactionTimeout(int seconds) throws XAException
        {
                voidXACall("setDotNetTransactionTimeout", new String [] {"System.Int32"}, new Object[]{Integer.valueOf(seconds)});
        }

        /***********************************************************
         * Corresponding .NET method: tells .NET that the JTA transaction completed.
         * @param transactionID The ID of the completed transaction.
         ************************************************************/
        public void setJTATransactionCompleted(String transactionID)
        {
                try
                {
                    com.jalvivik.jnbcore.IDotNetSideProxy proxy = myDotNetSideProxy;
                    proxy.voidVirtualCall(theObjID, "setJTATransactionCompleted", new String [] {"System.String"}, new Object[]{transactionID});
                }
                catch (Throwable e)
                {
                    if (e instanceof com.jalvivik.jnbcore.JNBException)
                    {
                        com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
                    }
                    else
                    {
						if (e instanceof Error)
							throw ((Error) e);
						else
							throw ((RuntimeException) e);
                    }
                }
        }

        /**
         * Makes a void .NET call for the resource manager, whose callers expect an XAException.
         */
        private void voidXACall(String method, String[] types, Object[] args) throws XAException
        {
                try
                {
                    myDotNetSideProxy.voidVirtualCall(theObjID, method, types, args);
                }
                catch (Throwable e)
                {
                    throw xaException(e);
                }
        }

        /**
         * A .NET failure becomes an XAException with XAER_RMERR carrying the .NET type and
         * message; anything else is rethrown as is.
         */
        private static XAException xaException(Throwable e)
        {
                if (e instanceof com.jalvivik.jnbcore.JNBException)
                {
                    XAException xae = new XAException(((com.jalvivik.jnbcore.JNBException) e).getDotNetType() + ": " + e.getMessage());
                    xae.errorCode = XAException.XAER_RMERR;
                    xae.initCause(e);
                    return xae;
                }
				if (e instanceof Error)
					throw ((Error) e);
				else
					throw ((RuntimeException) e);
        }
}
