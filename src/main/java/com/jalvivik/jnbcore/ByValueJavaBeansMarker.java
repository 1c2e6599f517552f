package com.jalvivik.jnbcore;

/**
 * Marks by-value proxies whose value is carried in JavaBeans properties (by-value code 2).
 */
public interface ByValueJavaBeansMarker extends ByValueMarker
{
}
