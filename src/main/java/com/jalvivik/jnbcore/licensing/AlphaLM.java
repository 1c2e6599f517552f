package com.jalvivik.jnbcore.licensing;

import java.util.Calendar;

/**
 * Hard-coded license manager.
 * It has a hard-coded expiration date, after which it stops working.
 */

final class AlphaLM implements LicenseManager, VersionInfo, TypeInfo
{
    private static Calendar expDate;
    private Calendar rightNow;
    static {
	expDate = Calendar.getInstance();
	// August 16, 2002
	expDate.set(2002, Calendar.AUGUST, 16);
    }

    /**
     * The time is captured once here, so checkLicense compares the construction time with the
     * expiration, not the time of each call.
     */
    public AlphaLM() { 
	this.rightNow = Calendar.getInstance();
    }
    
    // instance methods

    public boolean checkLicense() {
	if (this.rightNow.before(expDate))
	    return true;
	return false;
    }

    public String getLicenseInfo() {
	return CURRENT_VERSION + " " + '\n' + COPYRIGHT + '\n';
    }
}
