package com.jalvivik.transaction;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * The XA flags as the .NET-side dependent transaction takes them.
 */
class JavaTM
{
	/** The numbers the .NET side takes, one per XAResource.TM* flag. */
	private static final int NOFLAGS = 0;
	private static final int JOIN = 1;
	private static final int RESUME = 2;
	private static final int SUCCESS = 3;
	private static final int FAIL = 4;
	private static final int SUSPEND = 5;

	/**
	 * @param flags One of the XAResource.TM* flags.
	 * @return The number the .NET side takes for it.
	 * @exception XAException With XAER_INVAL for any other value.
	 */
	static int convertFlagsToInt(int flags) throws XAException
	{
		switch (flags)
		{
		case XAResource.TMNOFLAGS: return NOFLAGS;
		case XAResource.TMJOIN: return JOIN;
		case XAResource.TMRESUME: return RESUME;
		case XAResource.TMSUCCESS: return SUCCESS;
		case XAResource.TMFAIL: return FAIL;
		case XAResource.TMSUSPEND: return SUSPEND;
		default: throw new XAException(XAException.XAER_INVAL);
		}
	}
}
