/*
 * STAND-IN: this is not the .NET side. The real .NET host program cannot run here; this small Java
 * server plays its part for the bridge's tests and examples. It speaks the bridge's wire protocol
 * and serves the Java -> .NET operations (construct, virtualCall, staticCall, getProperty, poll,
 * release) for the hosted types in dotnetside.types, keeping an object table.
 */
package dotnetside;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;
import dotnetside.types.System_Delegate;
import dotnetside.types.com_jalvivik_jnbcore_OverridesInternal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A .NET type is hosted by the class dotnetside.types.N, where N is the .NET name with '.', '+'
 * and '`' replaced by '_'; the class's static field TYPE holds the .NET name. Constructors,
 * methods and static methods are found by name and by the .NET names of their parameter types;
 * a property P is read through the method get_P().
 */
public class StandInServer
{
	/** The object table: id to hosted object. */
	public static final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();

	/** The ids released through the bridge, in order. */
	public static final List<Long> released = Collections.synchronizedList(new ArrayList<Long>());

	/** Replies are sent compressed when they are large enough, unless this is false. */
	public static volatile boolean compressReplies = true;

	/** The number of requests that came compressed. */
	public static final java.util.concurrent.atomic.AtomicInteger compressedRequests = new java.util.concurrent.atomic.AtomicInteger();

	private static final AtomicLong nextID = new AtomicLong(1);

	private ServerSocket serverSocket;

	private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());

	/**
	 * Starts serving on the given port (0 for a free one) and returns the port.
	 */
	public int start(int port) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "stand-in .NET side");
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	/**
	 * Stops listening and closes every open connection.
	 */
	public void stop() throws IOException
	{
		serverSocket.close();
		synchronized (connections)
		{
			for (Socket s : connections)
				s.close();
		}
	}

	private void acceptLoop()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread t = new Thread(() -> serve(socket), "stand-in connection");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			java.io.InputStream raw = new java.io.BufferedInputStream(s.getInputStream());
			DotNetDataInputStream in = new DotNetDataInputStream(raw);
			DotNetDataOutputStream out = new DotNetDataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
			while (!serverSocket.isClosed())
			{
				raw.mark(5);
				byte[] preamble = new byte[5];
				in.read(preamble);
				raw.reset();
				if (preamble[4] == '1')
					compressedRequests.incrementAndGet();
				byte[] request = in.readFrame();
				out.writeFrame(handle(request), compressReplies);
			}
		}
		catch (IOException e)
		{
			// The Java side closed its connection.
		}
	}

	/**
	 * Serves one request payload and returns the reply payload. The shared-memory stand-in calls
	 * this too.
	 */
	public static byte[] handle(byte[] request)
	{
		CallArgs reply = BinaryFormatter.newCallArgs();
		try
		{
			CallArgs args = BinaryFormatter.deserialize(request);
			reply.setArg("result", toWire(dispatch(args)));
		}
		catch (InvocationTargetException e)
		{
			reply.setArg("exception", exception(e.getTargetException()));
		}
		catch (Throwable t)
		{
			reply.setArg("exception", exception(t));
		}
		try
		{
			return BinaryFormatter.serialize(reply);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Object dispatch(CallArgs args) throws Exception
	{
		String op = (String) args.getArg("op");
		String[] types = (String[]) args.getArg("types");
		Object[] callArgs = fromWire((Object[]) args.getArg("args"));
		switch (op)
		{
		case "poll":
			return null;
		case "release":
			Long id = (Long) args.getArg("id");
			objects.remove(id);
			released.add(id);
			return null;
		case "construct":
			return construct((String) args.getArg("type"), types, callArgs);
		case "virtualCall":
		{
			Object target = object((Long) args.getArg("id"));
			return invoke(target.getClass(), target, (String) args.getArg("method"), types, callArgs);
		}
		case "staticCall":
			return invoke(hostClass((String) args.getArg("type")), null, (String) args.getArg("method"), types, callArgs);
		case "getProperty":
		{
			Object target = object((Long) args.getArg("id"));
			return invoke(target.getClass(), target, "get_" + args.getArg("property"), types, callArgs);
		}
		default:
			throw new IllegalArgumentException("Unknown operation " + op);
		}
	}

	public static Object object(Long id)
	{
		Object o = objects.get(id);
		if (o == null)
			throw new IllegalArgumentException("No object with id " + id);
		return o;
	}

	/**
	 * @return The id of a hosted object, entering it in the table if it is not there yet.
	 */
	public static synchronized long idOf(Object o)
	{
		for (Map.Entry<Long, Object> e : objects.entrySet())
			if (e.getValue() == o)
				return e.getKey().longValue();
		long id = nextID.getAndIncrement();
		objects.put(Long.valueOf(id), o);
		return id;
	}

	public static Class hostClass(String dotNetType) throws ClassNotFoundException
	{
		try
		{
			return Class.forName("dotnetside.types." + dotNetType.replace('.', '_').replace('+', '_').replace('`', '_'));
		}
		catch (ClassNotFoundException e)
		{
			throw new dotnetside.types.com_jalvivik_jnbcore_DotNetClassNotFoundException(dotNetType);
		}
	}

	public static String typeName(Object o)
	{
		try
		{
			return (String) o.getClass().getField("TYPE").get(null);
		}
		catch (ReflectiveOperationException e)
		{
			return o.getClass().getName();
		}
	}

	private static Object construct(String type, String[] types, Object[] args) throws Exception
	{
		// "<class>_javaOverrides" constructs the .NET type that the Java class extends
		for (Constructor c : hostClass(com_jalvivik_jnbcore_OverridesInternal.baseOf(type)).getConstructors())
			if (matches(c, types))
				return Long.valueOf(com_jalvivik_jnbcore_OverridesInternal.constructed(idOf(c.newInstance(args)), type));
		throw new NoSuchMethodException("No constructor of " + type + " takes " + String.join(", ", types));
	}

	private static Object invoke(Class c, Object target, String name, String[] types, Object[] args) throws Exception
	{
		for (Method m : c.getMethods())
			if (m.getName().equals(name) && (target == null) == Modifier.isStatic(m.getModifiers()) && matches(m, types))
				return m.invoke(target, args);
		throw new NoSuchMethodException("No method " + name + "(" + String.join(", ", types) + ") in " + c.getName());
	}

	private static boolean matches(Executable e, String[] types)
	{
		Class[] params = e.getParameterTypes();
		if (params.length != types.length)
			return false;
		for (int i = 0; i < params.length; i++)
			if (!dotNetName(params[i]).equals(types[i]))
				return false;
		return true;
	}

	/**
	 * The .NET name of a parameter type of a hosted member.
	 */
	static String dotNetName(Class c)
	{
		if (c.isArray())
			return dotNetName(c.getComponentType()) + "[]";
		switch (c.getName())
		{
		case "boolean": return "System.Boolean";
		case "byte": return "System.Byte";
		case "short": return "System.Int16";
		case "int": return "System.Int32";
		case "long": return "System.Int64";
		case "float": return "System.Single";
		case "double": return "System.Double";
		case "char": return "System.Char";
		case "java.lang.String": return "System.String";
		case "java.lang.Object": return "System.Object";
		}
		try
		{
			return (String) c.getField("TYPE").get(null);
		}
		catch (ReflectiveOperationException e)
		{
			return c.getName();
		}
	}

	private static Object[] fromWire(Object[] args)
	{
		if (args == null)
			return new Object[0];
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] instanceof ObjectReference && !((ObjectReference) args[i]).isCallback)
				args[i] = object(Long.valueOf(((ObjectReference) args[i]).id));
			else if (args[i] instanceof ObjectReference) // a Java callback: a delegate of its type calls it
				args[i] = System_Delegate.of((ObjectReference) args[i]);
			else if (args[i] instanceof Object[] && !(args[i] instanceof String[]))
				args[i] = fromWire((Object[]) args[i]);
		}
		return args;
	}

	/**
	 * Values of the wire's own kinds go as they are; any other object goes as a reference to its
	 * entry in the object table.
	 */
	static Object toWire(Object o)
	{
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character
				|| o.getClass().isArray() && o.getClass().getComponentType().isPrimitive() || o instanceof String[])
			return o;
		if (o instanceof Object[])
		{
			Object[] array = (Object[]) o;
			Object[] converted = new Object[array.length];
			for (int i = 0; i < array.length; i++)
				converted[i] = toWire(array[i]);
			return converted;
		}
		if (o instanceof System_Delegate)
			return ((System_Delegate) o).reference();
		return new ObjectReference(typeName(o), idOf(o), false);
	}

	private static JNBException exception(Throwable t)
	{
		String type = (t.getClass().getName().startsWith("dotnetside.types.")) ? typeName(t) : "System.Exception";
		long id = type.equals("System.Exception") ? 0 : idOf(t);
		return new JNBException(type, t.getMessage(), id);
	}

	/**
	 * Runs the stand-in alone: java ... dotnetside.StandInServer PORT
	 */
	public static void main(String[] args) throws Exception
	{
		int port = new StandInServer().start(Integer.parseInt(args[0]));
		System.out.println("Stand-in .NET side listening on port " + port);
		Thread.currentThread().join();
	}
}
