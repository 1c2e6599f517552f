/*
 * Builds proxy jars with ProxyJarFile and checks them. @BeforeAll starts a StandInServer and inits
 * DotNetSide. It then writes a Java 5 jar of demo types: a root System.Object, interfaces, a
 * delegate, a class with overloads, a nested class, a by-value type and a generic type. It makes a
 * URLClassLoader over that jar the thread's context loader. loadAll reloads every class in a fresh
 * loader to check versions and verification, and the other tests call generated proxies, box
 * values in an isolated loader, check wrapper stubs and reject an unknown by-value code.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.*;

import dotnetside.StandInServer;
import dotnetside.types.Demo_Account;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.bcel.Const;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxy jars built by ProxyJarFile: their classes load and verify, and the generated proxies call
 * the stand-in .NET side. The jar of Java 5 proxies is built once, under an evaluation licence.
 */
class ProxyJarFileTest
{
	/**
	 * Shared arguments for addClass and addInterface: empty lists and the single System.Object
	 * base-type list.
	 */
	static final String[] NONE = new String[0], OBJECT = { "System.Object" };
	static final boolean[] NO = new boolean[0];
	/**
	 * These classes appear in both the Java 5 and the 1.4 jar whatever types are added, as the
	 * expected sets show.
	 */
	static final String[] BUILT_IN = { "System.BoxedValue", "System.BoxedInt", "System.BoxedShort", "System.BoxedLong",
			"System.BoxedFloat", "System.BoxedDouble", "System.BoxedBoolean", "System.BoxedSByte", "System.BoxedChar",
			"System.BoxedUInt", "System.BoxedUShort", "System.BoxedULong", "System.BoxedByte", "System.DotNetString",
			"System.DotNetArray" };
	/**
	 * Each entry is kind|name|return type|parameter types, and a constructor lists only parameter
	 * types; for example, Deposit returning Int64 and taking Int32 becomes a Java Deposit(int)
	 * returning long.
	 */
	static final String[] ACCOUNT = { "constructor|System.String|System.Int64", "method|Deposit|System.Int64|System.Int32",
			"method|Split|Demo.Account|System.Double", "method|Tag|System.Object|System.Object",
			"method|Describe|System.String|Demo.Account|System.Int32[]", "method|Close|System.Void;public virtual",
			"method|IsOpen|System.Boolean", "method|Count|System.Int32|System.String", "method|Initial|System.Char",
			"method|Rate|System.Double", "method|Peers|Demo.Account[]|System.Object[]",
			"method|Find|Demo.Account+Entry|System.UInt32", "method|Find|Demo.Account+Entry|System.Int64" };
	/**
	 * One flag per ACCOUNT entry, in the same order, marking it static; Describe, the fifth, is
	 * true, and the test calls it with a null target.
	 */
	static final boolean[] ACCOUNT_STATIC = { false, false, false, false, true, false, false, false, false, true, false,
			true, true };

	@TempDir
	static Path dir;
	static Path jar5;
	static Properties props = new Properties();
	static URLClassLoader loader;

	@BeforeAll
	static void build() throws Exception
	{
		props.setProperty("dotNetSide.serverType", "tcp");
		props.setProperty("dotNetSide.host", "127.0.0.1");
		props.setProperty("dotNetSide.port", String.valueOf(new StandInServer().start(0)));
		DotNetSide.init(props);

		jar5 = dir.resolve("proxies5.jar");
		// The Java 5 jar, built with the evaluation licence.
		ProxyJarFile p = new ProxyJarFile(jar5.toString(), true, true);
		p.addClass("System.Object", null, NONE, NONE, NONE, NO, true, false, 0, true, true, true, null, false);
		p.addInterface("Demo.ILedger", NONE, new String[] { "method|Deposit|System.Int64|System.Int32", "method|Audit|System.Void" },
				new boolean[] { false, true }, 0, true, true, true);
		// a delegate type comes as an interface
		p.addClass("Demo.ChangedHandler", null, NONE, new String[] { "method|Invoke|System.Void|System.Object" }, NONE,
				new boolean[1], false, true, 0, true, true, true, null, false);
		p.addInterface("System.Collections.IEnumerable", NONE, new String[] { "method|GetEnumerator|System.Object" },
				new boolean[1], 0, true, true, true);
		p.addInterface("System.Collections.ICollection", NONE,
				new String[] { "method|get_Count|System.Int32", "method|GetEnumerator|System.Object" }, new boolean[2], 0, true, true, true);
		p.addClass("Demo.Account", "System.Object", new String[] { "Demo.ILedger" }, ACCOUNT, OBJECT, ACCOUNT_STATIC, false,
				false, 0, true, true, true, null, false);
		p.addClass("Demo.Account+Entry", "System.Object", NONE, new String[] { "method|Amount|System.Int64" }, OBJECT,
				new boolean[1], true, false, 0, true, true, true, null, false);
		// By-value code 1 makes Demo.Point implement ByValueMarker; code 7 is rejected in
		// unknownByValueCodeFails.
		p.addClass("Demo.Point", "System.Object", NONE, new String[] { "constructor|System.Int32|System.Int32" }, OBJECT,
				new boolean[1], false, false, 1, true, true, true, null, false);
		// The type parameter T makes Demo.Box`1 a generic Java class named Demo.Box__1.
		p.addClass("Demo.Box`1", "System.Object", NONE, new String[] { "method|Get|System.Object" }, OBJECT, new boolean[1],
				true, false, 0, true, true, true, new String[] { "T" }, false);
		// The jar is complete only after close, so the loader below is created after it.
		p.close();

		// The test's own loader is the parent, so proxies link to the bridge classes the tests
		// already use.
		loader = new URLClassLoader(new URL[] { jar5.toUri().toURL() }, ProxyJarFileTest.class.getClassLoader());
		// DotNetObjectBase and DotNetWrapperFactory find proxy classes through the context loader
		Thread.currentThread().setContextClassLoader(loader);
	}

	/**
	 * Loads and initializes every class of a jar in a fresh loader (which runs the verifier),
	 * resolves the types its methods name, and checks the class-file major version.
	 */
	static Set<String> loadAll(Path jar, int major) throws Exception
	{
		Set<String> names = new TreeSet<String>();
		try (JarFile j = new JarFile(jar.toFile());
				URLClassLoader l = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ProxyJarFileTest.class.getClassLoader()))
		{
			for (JarEntry e : Collections.list(j.entries()))
			{
				if (!e.getName().endsWith(".class"))
					continue;
				// A class file starts with a 4-byte magic and a 2-byte minor version, so byte 7 is
				// the low byte of the major version.
				assertEquals(major, j.getInputStream(e).readNBytes(8)[7], e.getName());
				// Drops ".class", which is 6 characters, and turns the path into a binary class
				// name.
				String name = e.getName().substring(0, e.getName().length() - 6).replace('/', '.');
				// Initialising the class and listing its methods resolves the types the methods
				// name, so a missing or invalid one fails here.
				Class.forName(name, true, l).getMethods();
				names.add(name);
			}
		}
		return names;
	}

	@Test
	void jarHoldsEveryClassAndEachLoadsAndVerifies() throws Exception
	{
		Set<String> expected = new TreeSet<String>(Arrays.asList(BUILT_IN));
		expected.addAll(List.of("System.DotNetEnum", "com.jalvivik.jnbcore.EvalLicenseIndicator", "System.Object",
				"Demo.ILedger", "Demo.ILedgerHelper", "Demo.ChangedHandler", "Demo.ChangedHandlerHelper",
				"System.Collections.IEnumerable", "System.Collections.IEnumerableHelper", "System.Collections.ICollection",
				"System.Collections.ICollectionHelper", "Demo.Account", "Demo.Account$Entry", "Demo.Point", "Demo.Box__1"));
		// Besides BUILT_IN, the Java 5 jar holds the enum wrapper, the licence indicator, a Helper
		// per interface and delegate, Account$Entry for the nested type, and Box__1.
		assertEquals(expected, loadAll(jar5, Const.MAJOR_1_5));

		Class account = loader.loadClass("Demo.Account");
		// Find(UInt32) and Find(Int64) both become Find(long): one method
		assertEquals(1, Arrays.stream(account.getDeclaredMethods()).filter(m -> m.getName().equals("Find")).count());
		// the static member of an interface is left out
		assertEquals(1, loader.loadClass("Demo.ILedger").getDeclaredMethods().length);
		// The delegate class implements DelegateMarker; its helper extends System.Object and
		// declares neither methods nor constructors.
		assertTrue(DelegateMarker.class.isAssignableFrom(loader.loadClass("Demo.ChangedHandler")));
		Class helper = loader.loadClass("Demo.ChangedHandlerHelper");
		assertEquals(loader.loadClass("System.Object"), helper.getSuperclass());
		assertEquals(0, helper.getDeclaredMethods().length + helper.getDeclaredConstructors().length);
		assertTrue(ByValueMarker.class.isAssignableFrom(loader.loadClass("Demo.Point")));
		assertEquals(1, loader.loadClass("Demo.Box__1").getTypeParameters().length);

		// a Java 1.4 jar without the evaluation licence: version 45.3, no enum wrapper, no indicator
		Path jar14 = dir.resolve("proxies14.jar");
		ProxyJarFile p = new ProxyJarFile(jar14.toString(), false, false);
		p.addClass("System.Object", null, NONE, NONE, NONE, NO, true, false, 0, false, false, false, null, false);
		p.close();
		expected = new TreeSet<String>(Arrays.asList(BUILT_IN));
		expected.add("System.Object");
		// Without the added types, the 1.4 jar holds only BUILT_IN and System.Object.
		assertEquals(expected, loadAll(jar14, Const.MAJOR_1_1));
	}

	@Test
	void generatedProxyCallsTheStandIn() throws Exception
	{
		Class account = loader.loadClass("Demo.Account");
		// The (String, Int64) constructor becomes (String, long) and creates the account on the
		// server.
		Object a = account.getConstructor(String.class, long.class).newInstance("ann", 10L);
		Demo_Account hosted = (Demo_Account) StandInServer.object(((DotNetObjectBase) a).theObjID);
		assertEquals("ann", hosted.owner);
		Method deposit = account.getMethod("Deposit", int.class);
		// Depositing 5 on an opening 10 returns 15L, so the hosted account keeps its balance
		// between calls.
		assertEquals(15L, deposit.invoke(a, 5));
		// Split's Demo.Account result comes back as an instance of the same proxy class.
		Object b = account.getMethod("Split", double.class).invoke(a, 0.4);
		assertSame(account, b.getClass());
		assertEquals("ann':9", account.getMethod("Describe", account, int[].class).invoke(null, b, new int[] { 1, 2 }));

		// a wrapped string goes as its string and comes back wrapped where the result is a proxy type
		Object tag = account.getMethod("Tag", loader.loadClass("System.Object")).invoke(a, DotNetWrapperFactory.makeDotNetString("hi"));
		assertEquals("hi", ((DotNetWrapper) tag).getWrappedValue());

		// The server's exception reaches a reflective caller wrapped in InvocationTargetException,
		// carrying the .NET type and message.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> deposit.invoke(a, -1));
		assertEquals("System.Exception: negative amount -1", e.getCause().getMessage());
	}

	@Test
	void boxedValuesAndWrappersGiveBackTheirValues() throws Exception
	{
		// BoxedValueFactory keeps its boxed classes in static state: a loader of its own holds the
		// bridge and the jar
		URL bridge = DotNetObjectBase.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, this loader has its own copy of the bridge classes,
		// BoxedValueFactory's static state included.
		try (URLClassLoader l = new URLClassLoader(new URL[] { bridge, jar5.toUri().toURL() }, ClassLoader.getPlatformClassLoader()))
		{
			// This copy of DotNetSide is separate from the one @BeforeAll set up, so it needs its
			// own init.
			l.loadClass(DotNetSide.class.getName()).getMethod("init", Properties.class).invoke(null, props);
			Class f = l.loadClass(BoxedValueFactory.class.getName());
			Method box = f.getMethod("box", Object.class), unbox = f.getMethod("unbox", Object.class);
			Method special = f.getMethod("isSpecialBoxedValue", Object.class), boxable = f.getMethod("isBoxable", Object.class);
			Object boxed = box.invoke(null, 7);
			assertEquals("System.BoxedInt", boxed.getClass().getName());
			assertEquals(true, f.getMethod("isBoxedValue", Object.class).invoke(null, boxed));
			assertEquals(false, special.invoke(null, boxed));
			assertEquals(true, boxable.invoke(null, 7));
			assertEquals(false, boxable.invoke(null, "7"));
			// Each Java primitive wrapper must survive a box and unbox round trip unchanged.
			for (Object v : new Object[] { (byte) 1, (short) 2, 3, 4L, 5f, 6d, 'c', true })
				assertEquals(v, unbox.invoke(null, box.invoke(null, v)));
			// 4000000000 is above int's range, so BoxedUInt holds it in a long; it counts as
			// special and unboxes to that long.
			Object uint = l.loadClass("System.BoxedUInt").getConstructor(long.class).newInstance(4000000000L);
			assertEquals(true, special.invoke(null, uint));
			assertEquals(4000000000L, unbox.invoke(null, uint));
		}

		DotNetWrapper s = (DotNetWrapper) DotNetWrapperFactory.makeDotNetString("text");
		assertEquals("System.DotNetString", s.getClass().getName());
		assertEquals("text", s.getWrappedValue());
		int[] ints = { 1, 2 };
		// Array and enum wrappers give back the very object wrapped, not a copy.
		assertSame(ints, ((DotNetWrapper) DotNetWrapperFactory.makeDotNetArray(ints)).getWrappedValue());
		assertSame(Thread.State.NEW, ((DotNetWrapper) DotNetWrapperFactory.makeDotNetEnum(Thread.State.NEW)).getWrappedValue());
	}

	@Test
	void wrapperStubsThrowAndSharedSignaturesAreGeneratedOnce() throws Exception
	{
		Object array = DotNetWrapperFactory.makeDotNetArray(new int[] { 1 });
		Class c = array.getClass();
		// GetEnumerator is declared by both IEnumerable and ICollection, yet the array wrapper
		// gets one method; get_Count is a stub that throws NotImplementedException naming the
		// class and method.
		assertEquals(1, Arrays.stream(c.getDeclaredMethods()).filter(m -> m.getName().equals("GetEnumerator")).count());
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> c.getMethod("get_Count").invoke(array));
		assertInstanceOf(NotImplementedException.class, e.getCause());
		assertEquals("The wrapper class System.DotNetArray does not implement the method get_Count.", e.getCause().getMessage());
	}

	@Test
	void unknownByValueCodeFails() throws Exception
	{
		// By-value code 7 is unknown, so addClass fails with that exact message; the jar is still
		// closed.
		ProxyJarFile p = new ProxyJarFile(dir.resolve("odd.jar").toString(), false, false);
		DotNetSideException e = assertThrows(DotNetSideException.class, () -> p.addClass("Demo.Odd", "System.Object", NONE,
				NONE, OBJECT, NO, false, false, 7, false, false, false, null, false));
		assertEquals("Unknown by-value code: 7", e.getMessage());
		p.close();
	}
}
