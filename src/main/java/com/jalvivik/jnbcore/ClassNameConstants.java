package com.jalvivik.jnbcore;

/**
 * Implemented by classes that map Java class names to .NET type names.
 */
interface ClassNameConstants
{
}
