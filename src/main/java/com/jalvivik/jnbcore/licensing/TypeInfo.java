package com.jalvivik.jnbcore.licensing;

/**
 * Implemented by licence managers; names the kind of licence they check.
 */
interface TypeInfo
{
}
