package com.jalvivik.jnbcore;

/**
 * Marks by-value proxies whose value is carried in public fields (by-value code 1).
 */
public interface ByValuePubFieldsMarker extends ByValueMarker
{
}
