package com.jalvivik.jnbcore;

/**
 * Marks by-value proxies of mapped collections (by-value code 3).
 */
public interface ByValueMappedCollectionMarker extends ByValueMarker
{
}
