/*
 * Checks that SurrogateDispatcher forwards invoke and each typed field getter and setter to the
 * surrogate package's Dispatcher, which records every call name in Dispatcher.calls. The accessors
 * are found reflectively by names built from each case's suffix; the empty suffix gives the plain
 * setField and getField taking Object.
 */
package com.jalvivik.jnbcore.server;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.SurrogateDispatcher;
import com.jalvivik.jnbcore.server.surrogate.Dispatcher;
import com.jalvivik.jnbcore.server.surrogate.Dispatcher.Target;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

class SurrogateDispatcherTest
{
	@Test
	void forwardsInvokeAndEveryFieldAccessorToThePackagesDispatcher() throws Exception
	{
		Target t = new Target();
		Dispatcher.calls.clear();
		assertEquals("a1", SurrogateDispatcher.invoke(Target.class.getMethod("join", String.class, int.class), t, new Object[] { "a", 1 }));
		assertEquals(List.of("invoke"), Dispatcher.calls);
		// Each row holds the accessor suffix, the value's type, the Target field name and a value;
		// the set must store it, the get must read it back, and the log must show the set before
		// the get.
		Object[][] cases = { { "Int", int.class, "i", 7 }, { "Short", short.class, "s", (short) 7 }, { "Long", long.class, "l", 7L },
				{ "Float", float.class, "f", 7f }, { "Double", double.class, "d", 7d }, { "Char", char.class, "c", 'x' },
				{ "Byte", byte.class, "b", (byte) 7 }, { "Boolean", boolean.class, "z", true }, { "", Object.class, "o", "obj" } };
		for (Object[] c : cases)
		{
			Field f = Target.class.getField((String) c[2]);
			Dispatcher.calls.clear();
			SurrogateDispatcher.class.getMethod("set" + c[0] + "Field", Field.class, Object.class, (Class) c[1]).invoke(null, f, t, c[3]);
			assertEquals(c[3], f.get(t));
			assertEquals(c[3], SurrogateDispatcher.class.getMethod("get" + c[0] + "Field", Field.class, Object.class).invoke(null, f, t));
			assertEquals(List.of("set" + c[0] + "Field", "get" + c[0] + "Field"), Dispatcher.calls);
		}
	}
}
