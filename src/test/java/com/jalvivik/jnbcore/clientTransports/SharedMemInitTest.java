package com.jalvivik.jnbcore.clientTransports;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.DotNetSide;
import com.jalvivik.jnbcore.Messages;
import dotnetside.EntryLog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The properties pick the init call of the entry library. The static initializer of
 * SharedMemClientTransport runs once per JVM, so each property set is a class of its own below;
 * the build runs every SharedMem*Test class in a JVM of its own.
 */
abstract class SharedMemInitTest
{
	private final String expectedInit;
	private final String[] properties;

	SharedMemInitTest(String expectedInit, String... properties)
	{
		this.expectedInit = expectedInit;
		this.properties = properties;
	}

	/** The name resolveEntry must pick in a folder on this JVM. */
	static String entryName()
	{
		return "32".equals(System.getProperty("sun.arch.data.model")) ? "JNBJavaEntry_x86.dll" : "JNBJavaEntry_x64.dll";
	}

	/**
	 * Inits the bridge in shared-memory mode with the given dotNetSide.* keys and values; javaEntry
	 * names the folder, which gets the stand-in entry library under the name for this JVM.
	 */
	static void initSharedMem(Path folder, String... keysAndValues) throws Exception
	{
		Files.copy(Paths.get(System.getProperty("standin.entryLibrary")), folder.resolve(entryName()));
		Properties p = new Properties();
		p.setProperty("dotNetSide.serverType", "sharedmem");
		p.setProperty("dotNetSide.javaEntry", folder.toString());
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.setProperty("dotNetSide." + keysAndValues[i], keysAndValues[i + 1]);
		DotNetSide.init(p);
	}

	@Test
	void propertiesPickTheInitCall(@TempDir Path folder) throws Exception
	{
		initSharedMem(folder, properties);
		new SharedMemClientTransport();
		assertEquals(expectedInit, EntryLog.calls.get(0));
	}
}

class SharedMemInitStaTest extends SharedMemInitTest
{
	SharedMemInitStaTest()
	{
		super("dotNetInit(0)", "apartmentThreadingModel", "STA");
	}
}

class SharedMemInitAppBaseTest extends SharedMemInitTest
{
	SharedMemInitAppBaseTest()
	{
		super("dotNetInitAppBase(base)", "appBase", "base");
	}
}

class SharedMemInitAppBaseStaTest extends SharedMemInitTest
{
	SharedMemInitAppBaseStaTest()
	{
		super("dotNetInitAppBase(base, 0)", "appBase", "base", "apartmentThreadingModel", "sta");
	}
}

class SharedMemInitAppConfigAppBaseTest extends SharedMemInitTest
{
	SharedMemInitAppConfigAppBaseTest()
	{
		super("dotNetInitAppBase(app.config, base)", "appConfig", "app.config", "appBase", "base");
	}
}

class SharedMemInitAppConfigStaTest extends SharedMemInitTest
{
	SharedMemInitAppConfigStaTest()
	{
		super("dotNetInit(app.config, 0)", "appConfig", "app.config", "apartmentThreadingModel", "STA");
	}
}

class SharedMemInitAppConfigAppBaseStaTest extends SharedMemInitTest
{
	SharedMemInitAppConfigAppBaseStaTest()
	{
		super("dotNetInitAppBase(app.config, base, 0)", "appConfig", "app.config", "appBase", "base", "apartmentThreadingModel", "STA");
	}
}

/** appConfig alone, with the stand-in told to fail the init. */
class SharedMemInitFailTest
{
	@Test
	void failingInitFailsWithItsMessage(@TempDir Path folder) throws Exception
	{
		System.setProperty("dotnetside.failInit", "true");
		SharedMemInitTest.initSharedMem(folder, "appConfig", "app.config");
		ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class, SharedMemClientTransport::new);
		assertEquals(Messages.getString("SHAREDMEMCLIENTTRANSPORT_STATIC_2"), e.getCause().getMessage());
		assertEquals(List.of("dotNetInit(app.config)"), EntryLog.calls);
	}
}
