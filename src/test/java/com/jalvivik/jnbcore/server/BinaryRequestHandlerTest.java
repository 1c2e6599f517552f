/*
 * Drives the Java side through a TestServer, with a JavaSideClient calling in over the binary
 * protocol the way the .NET side does. The calls construct objects, pick instance and static
 * overloads, read and write fields, release references and get thrown exceptions back as
 * references. It also queries the ClassInfo and ClassTree helpers and runs ProxyTool against the
 * server to build a proxy jar and load it. One server and one client serve all tests; they are
 * opened before the first test and closed after the last.
 */
package com.jalvivik.jnbcore.server;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;

import dotnetside.JavaSideClient;
import dotnetside.ProxyTool;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in .NET side calls Java through a BinaryServer.
 */
class BinaryRequestHandlerTest
{
	/**
	 * Overloads are chosen by the type names sent with each call, so S and SAMPLE are the names
	 * passed for String and Sample parameters.
	 */
	private static final String S = "java.lang.String", SAMPLE = Sample.class.getName();
	private static final String[] NONE = {};

	/**
	 * describe and twice have overloads that differ only in parameter type, so a wrong match gives
	 * a visibly different result; fail lets a Java exception travel back.
	 */
	public static class Sample
	{
		public int count;

		public Sample(int count)
		{
			this.count = count;
		}

		public String describe(int n)
		{
			return "int " + (count + n);
		}

		public String describe(String s)
		{
			return "String " + s;
		}

		public int add(Sample other)
		{
			return count + other.count;
		}

		public static String twice(String s)
		{
			return s + s;
		}

		public static long twice(long v)
		{
			return 2 * v;
		}

		public void fail(String message)
		{
			throw new IllegalStateException(message);
		}
	}

	private static TestServer server;
	private static JavaSideClient client;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer();
		client = server.client();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The client is closed first; TestServer.close then stops the server and waits for its
		// thread.
		client.close();
		server.close();
	}

	@Test
	void constructsCallsReadsWritesAndReleases() throws Exception
	{
		// a holds 5 and b holds 2, so describe with int 2 gives "int 7" and add(b) gives 5 + 2 =
		// 7.
		ObjectReference a = client.newObject(SAMPLE, new String[] { "int" }, 5);
		ObjectReference b = client.newObject(SAMPLE, new String[] { "int" }, 2);
		assertEquals(SAMPLE, a.typeName);
		assertEquals("int 7", client.call(a, "describe", new String[] { "int" }, 2));
		assertEquals("String x", client.call(a, "describe", new String[] { S }, "x"));
		assertEquals(7, client.call(a, "add", new String[] { SAMPLE }, b));
		assertEquals(42L, client.callStatic(SAMPLE, "twice", new String[] { "long" }, 21L));
		assertEquals("abab", client.callStatic(SAMPLE, "twice", new String[] { S }, "ab"));
		// The field reads back 9; after release the id of a is unknown to the server, and the next
		// access fails with that id in the message.
		client.setField(a, "count", 9);
		assertEquals(9, client.getField(a, "count"));
		client.release(a);
		JNBException e = assertThrows(JNBException.class, () -> client.getField(a, "count"));
		assertEquals("No object with id " + a.id, e.getMessage());
	}

	@Test
	void aPublicMethodOfAClassThatIsNotPublicIsCalled() throws Exception
	{
		// ArrayList's iterator is an instance of a private nested class, so a plain reflective
		// call through that class would be refused by Java's access checks; the walk shows the
		// server still finds a callable hasNext and next.
		ObjectReference list = client.newObject("java.util.ArrayList", NONE);
		for (String s : new String[] { "pear", "fig" })
			client.call(list, "add", new String[] { "java.lang.Object" }, s);
		ObjectReference it = (ObjectReference) client.call(list, "iterator", NONE);
		List<Object> walked = new ArrayList<Object>();
		// hasNext comes back boxed as a Boolean, and the loop ends after the two added items.
		while ((Boolean) client.call(it, "hasNext", NONE))
			walked.add(client.call(it, "next", NONE));
		assertEquals(List.of("pear", "fig"), walked);
	}

	@Test
	void thrownExceptionComesBackWithItsObject() throws Exception
	{
		ObjectReference a = client.newObject(SAMPLE, new String[] { "int" }, 1);
		JNBException e = assertThrows(JNBException.class, () -> client.call(a, "fail", new String[] { S }, "boom"));
		assertEquals("java.lang.IllegalStateException", e.getDotNetType());
		assertEquals("boom", e.getMessage());
		// An ObjectReference built from the exception's type name and object id lets the test call
		// the thrown exception itself on the server.
		ObjectReference thrown = new ObjectReference(e.getDotNetType(), e.getObjID(), false);
		assertEquals("boom", client.call(thrown, "getMessage", NONE));
	}

	@Test
	void unknownClassFailsWithItsName() throws Exception
	{
		// A missing class comes back with ClassNotFoundException as its type and the bare class
		// name as its message.
		JNBException e = assertThrows(JNBException.class, () -> client.newObject("no.such.Type", NONE));
		assertEquals("java.lang.ClassNotFoundException", e.getDotNetType());
		assertEquals("no.such.Type", e.getMessage());
	}

	@Test
	void classInfoAndClassTreeAnswer() throws Exception
	{
		ObjectReference info = client.newObject("com.jalvivik.jnbproxy.ClassInfo", new String[] { S }, SAMPLE);
		// The first element of the dump is a string array whose first two entries name the class
		// and its superclass.
		String[] head = (String[]) ((Object[]) client.call(info, "classInfoDump", NONE))[0];
		assertEquals(SAMPLE, head[0]);
		assertEquals("java.lang.Object", head[1]);
		assertEquals("1", head[2]);
		ObjectReference tree = client.newObject("com.jalvivik.jnbproxy.ClassTree", NONE);
		client.call(tree, "addClass", new String[] { S, "boolean" }, SAMPLE, true);
		List<String> classes = List.of((String[]) client.call(tree, "printSupportingClasses", NONE));
		// printSupportingClasses must list java.lang.Object ahead of Sample, a supertype before
		// its subtype.
		assertTrue(classes.indexOf("java.lang.Object") < classes.indexOf(SAMPLE), classes.toString());
	}

	@Test
	void proxyToolBuildsAJarThatLoads(@TempDir Path dir) throws Exception
	{
		// types.txt describes three .NET types in blocks split by blank lines: a type line, then
		// flags, superclass, interfaces, and constructors or methods whose name and type names are
		// split by '|'.
		Path types = Files.writeString(dir.resolve("types.txt"), String.join("\n",
				"type System.Object", "flags hasDefaultConst", "",
				"type Demo.IShape", "flags interface", "method|Area|System.Double", "",
				"type Demo.Widget", "superclass System.Object", "interfaces Demo.IShape",
				"constructor|System.Int32", "method|Area|System.Double", "static method|Create|Demo.Widget|System.Int32"));
		Path jar = dir.resolve("proxies.jar");
		// ProxyTool gets an option, the server host and port, the type list and the output jar, in
		// that order.
		ProxyTool.main(new String[] { "-java5", "127.0.0.1", String.valueOf(server.port), types.toString(), jar.toString() });
		List<String> names = new ArrayList<String>();
		try (JarFile j = new JarFile(jar.toFile()))
		{
			// Entry paths such as Demo/Widget.class become class names such as Demo.Widget.
			j.stream().filter(x -> x.getName().endsWith(".class"))
					.forEach(x -> names.add(x.getName().replace('/', '.').replace(".class", "")));
		}
		// Demo.IShapeHelper is expected beside the interface proxy although types.txt never names
		// it.
		assertTrue(names.containsAll(List.of("System.Object", "Demo.IShape", "Demo.IShapeHelper", "Demo.Widget")), names.toString());
		// The loader's parent is the test's class loader, so classes that are not in the jar come
		// from the test class path.
		try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] { jar.toUri().toURL() }, getClass().getClassLoader()))
		{
			// Initializing each class runs its static initializers, so a class that fails to link
			// or initialize fails the test.
			for (String name : names)
				Class.forName(name, true, loader);
			Class widget = loader.loadClass("Demo.Widget");
			// System.Double comes out as a double return and System.Int32 as an int parameter,
			// Create stays static, and the interface list makes Widget an IShape.
			assertEquals(double.class, widget.getMethod("Area").getReturnType());
			Method create = widget.getMethod("Create", int.class);
			assertTrue(Modifier.isStatic(create.getModifiers()));
			assertTrue(loader.loadClass("Demo.IShape").isAssignableFrom(widget));
		}
	}
}
