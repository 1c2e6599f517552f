/*
 * Tests .NET subclasses and implementations of Java types through a TestServer. OverridesInternal
 * is told which Shape methods a .NET type overrides, and the generated __dotNetOverrides class is
 * then constructed; an abstract class comes back as a __reified subclass; and CallbackDispatcher
 * objects sit behind Java interfaces. A CallbackLoop on a connection of its own answers each
 * callback the Java side raises through a handler lambda, while the main client makes the Java
 * calls that raise them. The 30-second class timeout fails a test that waits for a callback that
 * never arrives.
 */
package com.jalvivik.jnbcore.server;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.AsyncCallbackInvocationHandler;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.SyncCallbackInvocationHandler;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;
import com.jalvivik.jnbcore.server.fixtures.Callers;
import com.jalvivik.jnbcore.server.fixtures.Shape;
import com.jalvivik.jnbcore.server.fixtures.Tally;

import dotnetside.CallbackLoop;
import dotnetside.JavaSideClient;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The stand-in .NET side overrides Java methods, constructs an abstract Java class and implements
 * Java interfaces; Java code calls them, and a CallbackLoop answers for .NET.
 */
@Timeout(30)
class DotNetOverridesJavaTest
{
	private static final String S = "java.lang.String", DISPATCHER = "com.jalvivik.jnbcore.CallbackDispatcher",
			OVERRIDES = "com.jalvivik.jnbcore.OverridesInternal", CALLERS = Callers.class.getName();
	private static final String[] NONE = {}, ONE_S = { S };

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
		client.close();
		server.close();
	}

	@Test
	void dotNetSubclassOverridesJavaMethods() throws Exception
	{
		String sub = "Demo.Sketch";
		// The sequence is open, one registration per method, then close, and only after that is
		// the __dotNetOverrides class constructed.
		client.callStatic(OVERRIDES, "openOverrides", new String[] { S, S }, sub, Shape.class.getName());
		// Five methods are registered, load with a System.Int32 parameter and the others with one
		// String; the check after the loop finds only label and load declared on the generated
		// class.
		for (String m : List.of("label", "load", "fixed", "shared", "hidden"))
			client.callStatic(OVERRIDES, "registerOverride", new String[] { S, S, "[Ljava.lang.String;", S, "boolean" }, sub, m,
					m.equals("load") ? new String[] { "System.Int32" } : ONE_S, S, true);
		client.callStatic(OVERRIDES, "closeOverrides", ONE_S, sub);
		ObjectReference shape = client.newObject(sub + "__dotNetOverrides", NONE);
		// The dispatcher wraps the shape, and the loop serves it on a second client, since the
		// main client stays blocked inside its own call until the callback is answered.
		ObjectReference dispatcher = client.newObject(DISPATCHER, new String[] { "java.lang.Object" }, shape);
		try (CallbackLoop loop = new CallbackLoop(server.client(), dispatcher, (c, method, types, args) -> {
			// For label the handler calls the Java base label and prefixes "net "; any other
			// method throws an IOException created on the Java side, so load with 7 fails with "no
			// 7".
			if (method.equals("label"))
				return "net " + c.call(shape, "label", ONE_S, args[0]);
			throw new CallbackLoop.Thrown(c.newObject("java.io.IOException", ONE_S, "no " + args[0]));
		}))
		{
			String[] types = { Shape.class.getName(), S };
			// "net java x" is the handler's prefix on what the base method returns for "x".
			assertEquals("net java x", client.callStatic(CALLERS, "label", types, shape, "x"));
			JNBException e = assertThrows(JNBException.class, () -> client.callStatic(CALLERS, "load", new String[] { Shape.class.getName(), "int" }, shape, 7));
			assertEquals("java.io.IOException", e.getDotNetType());
			assertEquals("no 7", e.getMessage());
			// The base ran once, for the override's call; the override ran once per Java call.
			assertEquals(1, client.getField(shape, "runs"));
			assertEquals(List.of("label", "load"), loop.calls);
		}
		// Loaded through ClassRegistry with this test's class loader, the generated class declares
		// exactly label and load.
		Class c = ClassRegistry.getClass(sub + "__dotNetOverrides", getClass().getClassLoader());
		assertEquals(Set.of("label", "load"), Arrays.stream(c.getDeclaredMethods()).map(Method::getName).collect(Collectors.toSet()));
	}

	@Test
	void abstractClassIsConstructed() throws Exception
	{
		// Constructing the abstract Tally yields a Tally__reified object, and plus(2) on 40 gives
		// 42.
		ObjectReference tally = client.newObject(Tally.class.getName(), new String[] { "int" }, 40);
		assertEquals(Tally.class.getName() + "__reified", tally.typeName);
		assertEquals(42, client.call(tally, "plus", new String[] { "int" }, 2));
	}

	@Test
	void dotNetImplementsJavaInterfaces() throws Exception
	{
		// Pricer's dispatcher gets false and Runnable's gets true; the true one is the one whose
		// run returns before any loop serves it.
		ObjectReference sync = client.newObject(DISPATCHER, new String[] { S, "boolean" }, Callers.Pricer.class.getName(), false);
		ObjectReference pricer = (ObjectReference) client.call(sync, "getCallbackObject", NONE);
		ObjectReference async = client.newObject(DISPATCHER, new String[] { S, "boolean" }, "java.lang.Runnable", true);
		ObjectReference thread = client.newObject("java.lang.Thread", new String[] { "java.lang.Runnable" },
				client.call(async, "getCallbackObject", NONE));
		// No .NET loop runs yet: the asynchronous call returns at once, and Object's methods are
		// answered in Java.
		client.call(thread, "run", NONE);
		// The proxy's toString is the handler class name, "@" and the hex hash code, Object's
		// format, answered without any .NET loop.
		int hash = (Integer) client.call(pricer, "hashCode", NONE);
		assertEquals("com.jalvivik.jnbcore.SyncCallbackInvocationHandler@" + Integer.toHexString(hash), client.call(pricer, "toString", NONE));
		assertEquals(true, client.call(pricer, "equals", new String[] { "java.lang.Object" }, pricer));
		// runs answers Runnable callbacks with null; prices returns name length times count, so
		// "pear" and 3 give 4 × 3 = 12, and a negative count throws a System.ArgumentException
		// back through Java.
		try (CallbackLoop runs = new CallbackLoop(server.client(), async, (c, method, types, args) -> null);
				CallbackLoop prices = new CallbackLoop(server.client(), sync, (c, method, types, args) -> {
					if ((Integer) args[1] < 0)
						throw new JNBException("System.ArgumentException", "count " + args[1], 0);
					return ((String) args[0]).length() * (Integer) args[1];
				}))
		{
			String[] types = { Callers.Pricer.class.getName(), S, "int" };
			assertEquals(12, client.callStatic(CALLERS, "price", types, pricer, "pear", 3));
			JNBException e = assertThrows(JNBException.class, () -> client.callStatic(CALLERS, "price", types, pricer, "pear", -1));
			assertEquals("count -1", e.getMessage());
			// The JNBException carries the id of the Java-side exception object, whose
			// getDotNetType still reports the .NET type.
			ObjectReference reported = new ObjectReference(e.getDotNetType(), e.getObjID(), false);
			assertEquals("System.ArgumentException", client.call(reported, "getDotNetType", NONE));
			assertEquals(List.of("price", "price"), prices.calls);
			// run was queued before this loop started, so the test polls until it arrives; the
			// class timeout ends the wait if it never does.
			while (runs.calls.isEmpty())
				Thread.sleep(10);
			assertEquals(List.of("run"), runs.calls);
		}
	}

	@Test
	void callbackHandlersSerialize() throws Exception
	{
		// Writing each handler to an ObjectOutputStream throws NotSerializableException if any
		// object it reaches cannot be serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new SyncCallbackInvocationHandler());
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new AsyncCallbackInvocationHandler());
	}
}
