/*
 * Tests DotNetSide and the proxy classes against a StandInServer in the same JVM, whose hosted
 * objects record the calls and releases they receive. The tests run in @Order. The first sees
 * DotNetSide uninitialised and then connects it as the "default" server, and every later test
 * relies on that connection. Later tests cover calls through JNBWrapper proxies, TargetReporter,
 * .NET exceptions turned into Java proxy exceptions, override registration, compression of large
 * messages, several named servers bound per object and per thread, and disposeAll by thread name.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.*;

import CalmeVik.JNBWrapper;
import dotnetside.StandInServer;
import dotnetside.types.CalmeVik_JNBWrapper;
import dotnetside.types.com_jalvivik_jnbcore_OverridesInternal;
import dotnetside.types.com_jalvivik_jnbcore_TargetReporter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Java calls .NET over TCP, against the stand-in .NET side. The class runs in a JVM of its own,
 * so the first test sees DotNetSide before any init.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DotNetSideTest
{
	/**
	 * One server shared by all tests; the first test starts it and keeps its port in the static
	 * field.
	 */
	static StandInServer standIn = new StandInServer();
	static int port;

	/**
	 * A null type or port leaves that key out, which lets the first test trigger each init error;
	 * for example props(null, "1") has no dotNetSide.serverType.
	 */
	static Properties props(String type, String port)
	{
		Properties p = new Properties();
		if (type != null)
			p.setProperty("dotNetSide.serverType", type);
		p.setProperty("dotNetSide.host", "127.0.0.1");
		if (port != null)
			p.setProperty("dotNetSide.port", port);
		return p;
	}

	/**
	 * Maps a proxy to the object the server created for its theObjID, so tests can inspect what
	 * that object received.
	 */
	static CalmeVik_JNBWrapper hosted(JNBWrapper w)
	{
		return (CalmeVik_JNBWrapper) StandInServer.object(Long.valueOf(w.theObjID));
	}

	/**
	 * Constructs a .NET object of the given type as a generated proxy does, translating a .NET
	 * exception through ExceptionFactory.
	 */
	static void construct(String type)
	{
		try
		{
			// Empty type and argument arrays select the parameterless constructor.
			DotNetObjectBase.getCurrentDotNetSideProxy().construct(type, new String[0], new Object[0]);
		}
		catch (JNBException e)
		{
			// ExceptionFactory turns the JNBException into the matching Java exception class and
			// throws it.
			ExceptionFactory.throwException(e, DotNetObjectBase.objMap);
		}
	}

	@Test
	@Order(1)
	void initFromFileAndPropertiesAndItsErrors(@TempDir Path dir) throws Exception
	{
		// Before any init there is no server proxy, so even constructing a proxy fails.
		DotNetSideException e = assertThrows(DotNetSideException.class, () -> new JNBWrapper("x"));
		assertEquals(Messages.getString("DOTNETSIDE_GETPROXY_1"), e.getMessage());

		// A missing server type and a port with a leading space are each rejected, each with its
		// own message.
		e = assertThrows(DotNetSideException.class, () -> DotNetSide.init(props(null, "1")));
		assertTrue(e.getMessage().endsWith(Messages.getString("DOTNETSIDE_INIT_COMMON_2")));
		e = assertThrows(DotNetSideException.class, () -> DotNetSide.init(props("tcp", " 8085")));
		assertTrue(e.getMessage().endsWith(Messages.getString("DOTNETSIDE_INIT_COMMON_1")));

		// Port 0 leaves the choice of a free port to the system; start returns the port actually
		// bound.
		port = standIn.start(0);
		Path file = dir.resolve("bridge.properties");
		try (var out = Files.newOutputStream(file))
		{
			props("tcp", String.valueOf(port)).store(out, null);
		}
		// Initialising from a file registers the connection under "default"; the second init
		// repeats it from Properties.
		DotNetSide.init(file.toString());
		assertEquals("default", DotNetSide.currentServer());
		DotNetSide.init(props("tcp", String.valueOf(port)));
		assertTrue(DotNetSide.isAlive());
	}

	@Test
	@Order(2)
	void proxyCallsReachTheObjectThatWasConstructed()
	{
		Object control = new JNBWrapper("the control");
		// Passing one proxy to another's constructor hands the server the hosted object, as the
		// assertSame below checks.
		JNBWrapper w = new JNBWrapper(control);
		// Worked case: the long 0x1234_5678_9ABC is recorded as doForm(20015998343868), and
		// wpfResize(10, 20) is recorded as setEmbeddedSize(10.0, 20.0).
		w.doForm(0x1234_5678_9ABCL);
		w.setEmbeddedSize(640, 480.5);
		w.wpfResize(10, 20);
		w.undoForm();
		w.releaseThreads();
		CalmeVik_JNBWrapper h = hosted(w);
		assertSame(hosted((JNBWrapper) control), h.control);
		assertEquals("[doForm(20015998343868), setEmbeddedSize(640.0, 480.5), setEmbeddedSize(10.0, 20.0), undoForm(), releaseThreads()]",
				h.calls.toString());
		assertEquals("the control", hosted((JNBWrapper) control).control);
	}

	@Test
	@Order(3)
	void targetReporterAnswersFromTheDotNetSide()
	{
		// is1_1 follows each flip of the server's flag, so it asks the server on every call
		// instead of keeping a value.
		com_jalvivik_jnbcore_TargetReporter.target11 = true;
		assertTrue(TargetReporter.is1_1());
		com_jalvivik_jnbcore_TargetReporter.target11 = false;
		assertFalse(TargetReporter.is1_1());
	}

	@Test
	@Order(4)
	void dotNetExceptionArrivesAsItsProxy()
	{
		DotNetClassNotFoundException e = assertThrows(DotNetClassNotFoundException.class, () -> construct("No.Such.Type"));
		assertTrue(e.getMessage().contains("No.Such.Type"));
		assertEquals("com.jalvivik.jnbcore.DotNetClassNotFoundException: " + e.getMessage(), e.toString());
		// The proxy exception's printStackTrace is expected on System.out, so out is swapped for a
		// buffer and restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			e.printStackTrace();
		}
		finally
		{
			System.setOut(out);
		}
		// The printed trace includes frames from the .NET side, here the server's hostClass.
		assertTrue(printed.toString().contains("at dotnetside.StandInServer.hostClass"), printed.toString());
	}

	/**
	 * doForm matches a JNBWrapper method and is registered as an override; notInTheProxy has no
	 * counterpart and does not appear among the recorded calls.
	 */
	static class OverridingWrapper extends JNBWrapper
	{
		static
		{
			// The recorded calls name this class without it being passed in; a later call from a
			// test method throws IllegalStateException.
			Overrides.registerOverrides();
		}

		OverridingWrapper(Object o)
		{
			super(o);
		}

		public void doForm(long n)
		{
		}

		public void notInTheProxy()
		{
		}
	}

	@Test
	@Order(5)
	void overridesAreRegisteredFromAStaticInitializer() throws Exception
	{
		// Class.forName initialises the class, so its static block runs here.
		Class.forName(OverridingWrapper.class.getName());
		String name = OverridingWrapper.class.getName();
		// Expected order: open for the class and its proxy base, one registerOverride for
		// doForm(long) returning void, then close.
		assertEquals("[openOverrides(" + name + ", CalmeVik.JNBWrapper), registerOverride(" + name + ", doForm, long, void, true), closeOverrides(" + name + ")]",
				com_jalvivik_jnbcore_OverridesInternal.calls.toString());
		OverridingWrapper w = new OverridingWrapper("c");
		assertTrue(Overrides.isOverrideObject(w));
		assertFalse(Overrides.isOverrideObject(new JNBWrapper("c")));
		assertEquals(name + "_javaOverrides", Overrides.getOverrideClassName(w, "CalmeVik.JNBWrapper"));
		assertThrows(IllegalStateException.class, Overrides::registerOverrides);
	}

	@Test
	@Order(6)
	void largeMessagesTravelCompressed()
	{
		// A 150000-character argument makes the request count as compressed, while "small" does
		// not change the counter.
		String big = "x".repeat(150000);
		int compressed = StandInServer.compressedRequests.get();
		JNBWrapper w = new JNBWrapper(big);
		assertEquals(compressed + 1, StandInServer.compressedRequests.get());
		assertEquals(big, hosted(w).control);
		new JNBWrapper("small");
		assertEquals(compressed + 1, StandInServer.compressedRequests.get());
		// A very long type name must come back intact inside the error message.
		String longType = "Long." + "T".repeat(120000);
		DotNetClassNotFoundException e = assertThrows(DotNetClassNotFoundException.class, () -> construct(longType));
		assertTrue(e.getMessage().contains(longType));
	}

	@Test
	@Order(7)
	void serversAreAddedChosenAndPolled(@TempDir Path dir) throws Exception
	{
		// A second server on its own port is added as "second" from Properties and as "third" from
		// a file; reusing a name or choosing an unknown one throws.
		StandInServer second = new StandInServer();
		int secondPort = second.start(0);
		DotNetSide.addServer("second", props("tcp", String.valueOf(secondPort)));
		Path file = dir.resolve("third.properties");
		try (var out = Files.newOutputStream(file))
		{
			props("tcp", String.valueOf(secondPort)).store(out, null);
		}
		DotNetSide.addServer("third", file.toString());
		assertThrows(DotNetSideException.class, () -> DotNetSide.addServer("second", new Properties()));
		assertThrows(DotNetSideException.class, () -> DotNetSide.setServer("nobody"));

		DotNetSide.setServer("second");
		JNBWrapper onSecond = new JNBWrapper("2");
		assertEquals("second", DotNetSide.boundServer(onSecond));
		// Created while "second" is current, so Demo.Account lives on that server.
		DotNetObjectBase bob = new DotNetObjectBase(DotNetObjectBase.marker, "Demo.Account");
		bob.constructDotNet("Demo.Account", new String[] { "System.String", "System.Int64" }, new Object[] { "bob", 50L });
		DotNetSide.resetDefaultServer();
		assertEquals("default", DotNetSide.currentServer());
		// an object that the second server returns belongs to it, whichever server is current
		Object half = DotNetObjectBase.invokeDotNet(bob, null, "Split", new String[] { "System.Double" }, new Object[] { 0.5 }, null);
		assertEquals("second", DotNetSide.boundServer(half));
		assertThrows(DotNetSideException.class, () -> DotNetSide.boundServer("not a proxy"));

		// setServer on another thread leaves this thread's current server at "default".
		Thread other = new Thread(() -> {
			DotNetSide.setServer("third", false);
			assertEquals("third", DotNetSide.currentServer());
		});
		other.start();
		other.join();
		assertEquals("default", DotNetSide.currentServer());

		assertTrue(DotNetSide.isAlive("second"));
		second.stop();
		assertFalse(DotNetSide.isAlive("second"));
	}

	@Test
	@Order(8)
	void disposeAllReleasesTheObjects() throws Exception
	{
		// The array lets the lambda hand back the proxy made on the thread named dispose-worker.
		JNBWrapper[] made = new JNBWrapper[1];
		Thread worker = new Thread(() -> made[0] = new JNBWrapper("w"), "dispose-worker");
		worker.start();
		worker.join();
		JNBWrapper mine = new JNBWrapper("m");
		// A null thread name is rejected; disposeAll with a name releases only objects made on
		// that thread, and disposeAll() then releases the rest.
		assertThrows(DotNetSideException.class, () -> DotNetSide.disposeAll(null));
		DotNetSide.disposeAll("dispose-worker");
		assertTrue(StandInServer.released.contains(made[0].theObjID));
		assertFalse(StandInServer.released.contains(mine.theObjID));
		DotNetSide.disposeAll();
		assertTrue(StandInServer.released.contains(mine.theObjID));
	}
}
