package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.ClassHelper;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.CompressionManager;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.OverrideManager;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.IdentityHashMap;

/**
 * Serves one request of the .NET side: reads one frame, runs the operation it names (new, call,
 * getField, setField, release) and writes one frame with the result or the exception.
 * Java objects sent to .NET are kept in the object table until .NET releases them.
 */
class BinaryRequestHandler
{
	/** The object table: id to object, and object to id, so an object keeps one id. */
	private static final Hashtable<Long, Object> objects = new Hashtable<Long, Object>();
	private static final IdentityHashMap<Object, Long> ids = new IdentityHashMap<Object, Long>();
	private static long nextID = 1;

	BinaryRequestHandler(BinaryServer server)
	{
	}

	/**
	 * @exception SocketException If the stream ends: the .NET side has left.
	 */
	void handleRequest(InputStream in, OutputStream out) throws Exception
	{
		byte[] request;
		try
		{
			request = new DotNetDataInputStream(in).readFrame();
		}
		catch (EOFException e)
		{
			throw new SocketException("The .NET side closed the connection");
		}
		CallArgs reply = BinaryFormatter.newCallArgs();
		try
		{
			reply.setArg("result", toWire(dispatch(BinaryFormatter.deserialize(request))));
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getTargetException();
			reply.setArg("exception", new JNBException(t.getClass().getName(), t.getMessage(), idOf(t)));
		}
		catch (Throwable t)
		{
			reply.setArg("exception", new JNBException(t.getClass().getName(), t.getMessage(), 0));
		}
		new DotNetDataOutputStream(out).writeFrame(BinaryFormatter.serialize(reply),
				!CompressionManager.getInstance().NoCompression());
	}

	private Object dispatch(CallArgs args) throws Exception
	{
		String op = (String) args.getArg("op");
		String[] types = (String[]) args.getArg("types");
		if (types == null)
			types = new String[0];
		Object[] callArgs = (Object[]) args.getArg("args");
		Long id = (Long) args.getArg("id");
		Object target = (id == null) ? null : object(id);
		Class c = (id == null) ? findClass((String) args.getArg("type")) : target.getClass();
		if ("new".equals(op))
		{
			for (Constructor k : ClassRegistry.instantiable(c).getConstructors())
				if (matches(k, types))
					return k.newInstance(fromWire(callArgs, k.getParameterTypes()));
			throw new NoSuchMethodException("No constructor " + c.getName() + "(" + String.join(", ", types) + ")");
		}
		if ("call".equals(op))
		{
			String name = (String) args.getArg("method");
			for (Method m : c.getMethods())
				if (m.getName().equals(name) && (target == null) == Modifier.isStatic(m.getModifiers()) && matches(m, types))
					return OverrideManager.invokeForDotNet(reachable(m, target), target, fromWire(callArgs, m.getParameterTypes()));
			throw new NoSuchMethodException("No method " + name + "(" + String.join(", ", types) + ") in " + c.getName());
		}
		if ("getField".equals(op))
			return c.getField((String) args.getArg("field")).get(target);
		if ("setField".equals(op))
		{
			Field f = c.getField((String) args.getArg("field"));
			f.set(target, fromWire(args.getArg("value"), f.getType()));
			return null;
		}
		if ("release".equals(op))
		{
			synchronized (objects)
			{
				ids.remove(objects.remove(id));
			}
			return null;
		}
		throw new IllegalArgumentException("Unknown operation " + op);
	}

	/**
	 * Finds a class through ClassHelper, then among the classes the bridge generated.
	 */
	private static Class findClass(String name) throws ClassNotFoundException
	{
		try
		{
			return ClassHelper.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			return ClassRegistry.getClass(name, BinaryRequestHandler.class.getClassLoader());
		}
	}

	/**
	 * @return The method as the first public class or interface that declares it and can be
	 *         reached, where its own class cannot (an iterator, a lambda), so that no access
	 *         check is bypassed.
	 */
	private static Method reachable(Method m, Object target)
	{
		ArrayDeque<Class> types = new ArrayDeque<Class>();
		for (Class s = m.getDeclaringClass(); s != null; s = types.poll())
		{
			try
			{
				Method declared = s.getMethod(m.getName(), m.getParameterTypes());
				if (declared.canAccess(target))
					return declared;
			}
			catch (NoSuchMethodException e)
			{
				// not a member of this supertype
			}
			if (s.getSuperclass() != null)
				types.add(s.getSuperclass());
			types.addAll(Arrays.asList(s.getInterfaces()));
		}
		return m;
	}

	/**
	 * @return Whether the parameter types have the Java names sent (as Class.getName() writes them).
	 */
	private static boolean matches(Executable e, String[] types)
	{
		Class[] params = e.getParameterTypes();
		if (params.length != types.length)
			return false;
		for (int i = 0; i < params.length; i++)
			if (!params[i].getName().equals(types[i]))
				return false;
		return true;
	}

	private static Object object(Long id)
	{
		Object o = objects.get(id);
		if (o == null)
			throw new IllegalArgumentException("No object with id " + id);
		return o;
	}

	private static long idOf(Object o)
	{
		synchronized (objects)
		{
			Long id = ids.get(o);
			if (id == null)
			{
				id = Long.valueOf(nextID++);
				ids.put(o, id);
				objects.put(id, o);
			}
			return id.longValue();
		}
	}

	private static Object[] fromWire(Object[] args, Class[] types)
	{
		Object[] converted = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			converted[i] = fromWire(args[i], types[i]);
		return converted;
	}

	/**
	 * Object references become the objects of the table; an array read as Object[] becomes an
	 * array of the parameter's component type.
	 */
	private static Object fromWire(Object value, Class type)
	{
		if (value instanceof ObjectReference && !((ObjectReference) value).isCallback)
			return object(Long.valueOf(((ObjectReference) value).id));
		if (!(value instanceof Object[]) || value instanceof String[])
			return value;
		Object[] array = (Object[]) value;
		Class component = type.isArray() ? type.getComponentType() : Object.class;
		Object converted = Array.newInstance(component, array.length);
		for (int i = 0; i < array.length; i++)
			Array.set(converted, i, fromWire(array[i], component));
		return converted;
	}

	/**
	 * Values of the wire's own kinds go as they are; any other object goes as a reference to its
	 * entry in the object table.
	 */
	private static Object toWire(Object o)
	{
		if (o == null || o instanceof String || o instanceof Boolean || o instanceof Character || o instanceof Byte
				|| o instanceof Short || o instanceof Integer || o instanceof Long || o instanceof Float || o instanceof Double
				|| o instanceof String[] || o.getClass().isArray() && o.getClass().getComponentType().isPrimitive())
			return o;
		if (o instanceof Object[])
		{
			Object[] array = (Object[]) o;
			Object[] converted = new Object[array.length];
			for (int i = 0; i < array.length; i++)
				converted[i] = toWire(array[i]);
			return converted;
		}
		return new ObjectReference(o.getClass().getName(), idOf(o), false);
	}
}
