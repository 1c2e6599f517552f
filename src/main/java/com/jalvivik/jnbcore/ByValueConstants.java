package com.jalvivik.jnbcore;

/**
 * Implemented by classes that handle the by-value codes of .NET types (0 by reference, 1 public
 * fields, 2 JavaBeans, 3 mapped collection).
 */
interface ByValueConstants
{
}
