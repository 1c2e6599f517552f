package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;

/**
 * A generator of one class of a proxy jar.
 */
interface IJavaProxyClass
{
	/**
	 * @return The class file of the generated class.
	 */
	ByteArrayOutputStream bake() throws java.io.IOException;
}
