package com.jalvivik.embedding;

import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetSide;
import com.jalvivik.jnbcore.ProxyJarFile;

import dotnetside.StandInServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The proxies System.Object and System.Windows.Forms.Control, made by ProxyJarFile, and the
 * stand-in .NET side that hosts their objects.
 */
class ControlProxies
{
	/**
	 * Writes the proxy jar and makes it the context class loader, where ClassHelper finds it.
	 */
	static void load(Path dir) throws Exception
	{
		String jar = dir.resolve("controls.jar").toString();
		ProxyJarFile proxies = new ProxyJarFile(jar, true, false);
		String[] constructor = { "constructor" };
		boolean[] notStatic = { false };
		proxies.addClass("System.Object", null, new String[0], constructor, new String[0], notStatic,
				false, false, 0, true, true, false, null, false);
		proxies.addClass("System.Windows.Forms.Control", "System.Object", new String[0], constructor,
				new String[] { "System.Object" }, notStatic, false, false, 0, true, true, false, null, false);
		proxies.close();
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { Path.of(jar).toUri().toURL() }, ControlProxies.class.getClassLoader()));
	}

	private static boolean connected;

	/**
	 * Starts the stand-in .NET side, once per JVM, and points DotNetSide at it.
	 */
	static synchronized void connect() throws Exception
	{
		if (connected)
			return;
		connected = true;
		Properties p = new Properties();
		p.setProperty("dotNetSide.serverType", "tcp");
		p.setProperty("dotNetSide.host", "127.0.0.1");
		p.setProperty("dotNetSide.port", Integer.toString(new StandInServer().start(0)));
		DotNetSide.init(p);
	}

	/**
	 * @return A new .NET object of the given type, through the public constructor of its proxy.
	 */
	static Object construct(String type) throws Exception
	{
		return Thread.currentThread().getContextClassLoader().loadClass(type).getConstructor().newInstance();
	}

	/**
	 * @return The stand-in's object behind a proxy.
	 */
	static Object hosted(Object proxy) throws Exception
	{
		Field id = DotNetObjectBase.class.getDeclaredField("theObjID");
		id.setAccessible(true);
		return StandInServer.object((Long) id.get(proxy));
	}
}
