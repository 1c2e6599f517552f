package com.jalvivik.jnbcore;

/**
 * Implemented by classes that read bridge properties (dotNetSide.* and javaSide.*).
 */
public interface PropertiesConstants
{
}
