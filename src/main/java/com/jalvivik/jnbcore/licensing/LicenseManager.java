package com.jalvivik.jnbcore.licensing;

/**
 * Decides whether this copy of the bridge may run.
 */
interface LicenseManager
{
	/**
	 * @return true while the licence is valid.
	 */
	boolean checkLicense();

	/**
	 * @return A description of the licence: version and copyright.
	 */
	String getLicenseInfo();
}
