package com.jalvivik.jnbcore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Holds the bridge properties, read from a property file or handed over as a Properties object.
 * One instance serves the whole JVM.
 */
public class JavaSideProperties
{
	private static JavaSideProperties instance;

	private final Properties props;

	private JavaSideProperties(Properties props)
	{
		this.props = props;
	}

	/**
	 * Reads the bridge properties from a property file.
	 * @param propsFile The pathname of the property file.
	 * @exception JavaSidePropertiesException If the file cannot be read.
	 */
	public static void setPropsFile(String propsFile) throws JavaSidePropertiesException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(propsFile))
		{
			p.load(in);
		}
		catch (java.io.IOException | NullPointerException e)
		{
			throw new JavaSidePropertiesException("The property file " + propsFile + " could not be read: " + e.getMessage());
		}
		setPropsObject(p);
	}

	/**
	 * Takes the bridge properties from a Properties object.
	 */
	public static synchronized void setPropsObject(Properties properties)
	{
		instance = new JavaSideProperties(properties);
	}

	/**
	 * @return The properties set by setPropsFile or setPropsObject.
	 * @exception JavaSidePropertiesException If neither has been called.
	 */
	public static synchronized JavaSideProperties getInstance() throws JavaSidePropertiesException
	{
		if (instance == null)
			throw new JavaSidePropertiesException("No bridge properties have been set.");
		return instance;
	}

	public String getProperty(String name)
	{
		return props.getProperty(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		return props.getProperty(name, defaultValue);
	}

	/**
	 * @return The values of dotNetSide.assemblyList.1, .2, ... up to the first missing number.
	 */
	public String[] getAssemblyList()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 1; props.getProperty("dotNetSide.assemblyList." + i) != null; i++)
			list.add(props.getProperty("dotNetSide.assemblyList." + i));
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Looks a property up in the bridge properties, if any are set, and then in the system
	 * properties.
	 * @return The value, or defaultValue when neither has it.
	 */
	public static synchronized String getFromPropertiesOrSystem(String name, String defaultValue)
	{
		String value = (instance == null) ? null : instance.getProperty(name);
		if (value == null)
			value = System.getProperty(name, defaultValue);
		return value;
	}

	/**
	 * @return The value from the bridge or system properties, or null.
	 */
	public static String getFromPropertiesOrSystem(String name) throws JavaSidePropertiesException
	{
		return getFromPropertiesOrSystem(name, null);
	}
}
