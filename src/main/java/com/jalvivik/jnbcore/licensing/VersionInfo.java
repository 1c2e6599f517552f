package com.jalvivik.jnbcore.licensing;

/**
 * Version and copyright of the bridge, reported with the licence information.
 */
interface VersionInfo
{
	String CURRENT_VERSION = "1.0";
	String COPYRIGHT = "Copyright (c) JalviVik";
}
