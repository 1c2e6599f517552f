package com.jalvivik.jnbcore;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the bridge's messages by key in the bundle com.jalvivik.jnbcore.messages.
 */
public class Messages
{
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.jalvivik.jnbcore.messages");

	private Messages()
	{
	}

	/**
	 * @param key The message key.
	 * @return The message, or !key! when the bundle has no such key.
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
