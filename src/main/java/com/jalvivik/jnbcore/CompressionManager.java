package com.jalvivik.jnbcore;

/**
 * Tells whether large messages may be compressed. Compression is on unless the property
 * dotNetSide.noCompression (bridge or system property) is true.
 */
public class CompressionManager
{
	private static final CompressionManager instance = new CompressionManager();

	public static CompressionManager getInstance()
	{
		return instance;
	}

	public boolean NoCompression()
	{
		return "true".equalsIgnoreCase(JavaSideProperties.getFromPropertiesOrSystem("dotNetSide.noCompression", "false"));
	}
}
