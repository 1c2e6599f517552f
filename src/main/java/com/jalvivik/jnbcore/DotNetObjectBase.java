package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.formatters.binary.ObjectReference;
import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The base of every Java-side proxy of a .NET object. A proxy holds the server it was made on
 * and the id of its object in that server's object table. It extends RuntimeException so that a
 * .NET exception can be thrown as its proxy.
 */
public class DotNetObjectBase extends RuntimeException
{
	protected static final InternalConstructorMarker marker = new InternalConstructorMarker();

	/**
	 * The live proxies, keyed by server name and object id, so that the same .NET object always
	 * gives the same proxy and disposeAll can release them.
	 */
	protected static Hashtable objMap = new Hashtable();

	protected IDotNetSideProxy myDotNetSideProxy;

	protected long theObjID;

	/** The server whose answer is being converted: the proxies made from it belong to that server. */
	static final ThreadLocal<IDotNetSideProxy> answeringServer = new ThreadLocal<IDotNetSideProxy>();

	/** The .NET type the proxy was made for. */
	private final String dotNetTypeName;

	/** The thread that made the .NET object, for disposeAll(threadName). */
	private String creatorThread;

	/**
	 * Sets up a proxy whose .NET object does not exist yet (or never will, for a boxed value).
	 */
	protected DotNetObjectBase(InternalConstructorMarker m, String dotNetTypeName)
	{
		this.dotNetTypeName = dotNetTypeName;
		myDotNetSideProxy = getCurrentDotNetSideProxy();
	}

	/**
	 * Wraps an existing .NET object.
	 */
	protected DotNetObjectBase(InternalConstructorMarker m, String dotNetTypeName, long objID)
	{
		this(m, dotNetTypeName);
		register(objID);
	}

	/**
	 * Records the id of the .NET object this proxy stands for.
	 */
	protected void register(long objID)
	{
		theObjID = objID;
		creatorThread = Thread.currentThread().getName();
		objMap.put(key(myDotNetSideProxy, objID), this);
		// An object of a class that overrides .NET methods is a callback of its own: .NET calls its
		// overrides through the callback id it is told here.
		if (Overrides.isOverrideObject(this))
		{
			Overrides.registerOverrideObject(this);
			try
			{
				myDotNetSideProxy.voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "registerOverrideObject", new String[] { "System.Int64", "System.Int64" },
						new Object[] { Long.valueOf(objID), Long.valueOf(DotNetCallbackRegistry.getInstance().registerCallback(this)) });
			}
			catch (JNBException e)
			{
				ExceptionFactory.throwException(e, objMap);
			}
		}
	}

	private static String key(IDotNetSideProxy proxy, long objID)
	{
		return proxy.getName() + ":" + objID;
	}

	/**
	 * @return The server that calls go to now (while a server's answer is converted, that
	 *         server); on first use after an init that set none (as in shared-memory mode), the
	 *         default server is created.
	 * @exception DotNetSideException If DotNetSide.init has not been called.
	 */
	static synchronized IDotNetSideProxy getCurrentDotNetSideProxy()
	{
		IDotNetSideProxy proxy = (answeringServer.get() != null) ? answeringServer.get() : DotNetSide.getCurrentDotNetSideProxy();
		if (proxy == null)
		{
			proxy = DotNetSide.getProxy("default");
			DotNetSide.addDefaultServer(proxy);
		}
		return proxy;
	}

	/**
	 * Converts Java arguments to what crosses the wire: a proxy becomes a reference to its .NET
	 * object, and arrays are converted element by element.
	 */
	protected static Object[] convertArgsFromJava(String[] types, Object[] args)
	{
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			converted[i] = convertArgFromJava(args[i]);
		return converted;
	}

	private static Object convertArgFromJava(Object arg)
	{
		// A Java object implementing a delegate goes as a callback that .NET may call.
		if (arg instanceof DelegateMarker)
			return new ObjectReference(delegateName(arg.getClass()), DotNetCallbackRegistry.getInstance().registerCallback(arg), true);
		// A wrapped string, array or enum, and a boxed value, go as the Java value they hold.
		if (arg instanceof DotNetWrapper)
			return convertArgFromJava(((DotNetWrapper) arg).getWrappedValue());
		if (arg instanceof DotNetObjectBase && ((DotNetObjectBase) arg).theObjID == 0 && BoxedValueFactory.isBoxedValue(arg))
			return BoxedValueFactory.unbox(arg);
		if (arg instanceof DotNetObjectBase)
		{
			DotNetObjectBase proxy = (DotNetObjectBase) arg;
			return new ObjectReference(proxy.dotNetTypeName, proxy.theObjID, false);
		}
		if (arg instanceof Object[] && !(arg instanceof String[]))
		{
			Object[] array = (Object[]) arg;
			Object[] converted = new Object[array.length];
			for (int i = 0; i < array.length; i++)
				converted[i] = convertArgFromJava(array[i]);
			return converted;
		}
		return arg;
	}

	/**
	 * @return The .NET name of the delegate interface that a callback's class implements.
	 */
	private static String delegateName(Class c)
	{
		for (; c != null; c = c.getSuperclass())
			for (Class i : c.getInterfaces())
				if (i != DelegateMarker.class && DelegateMarker.class.isAssignableFrom(i))
					return DotNetArgTypeConverter.toDotNetName(i.getName());
		return DelegateMarker.class.getName();
	}

	/**
	 * Converts a value that came over the wire to Java: an object reference becomes the proxy of
	 * that object (the existing one, if any), and arrays are converted element by element.
	 * @param sig The descriptor of the Java type wanted, with dots ("I", "[LSystem.Object;"), or
	 *            null. An object array becomes an array of that type; where it names a proxy class,
	 *            a string, array, Java enum or Java primitive wrapper is wrapped (DotNetString,
	 *            DotNetArray, DotNetEnum, boxed value).
	 */
	static Object convertObjToJava(Object obj, String sig)
	{
		if (obj instanceof ObjectReference)
		{
			ObjectReference ref = (ObjectReference) obj;
			// a Java callback object that .NET hands back
			if (ref.isCallback)
				return convertObjToJava(DotNetCallbackRegistry.getInstance().getCallback(ref.id), sig);
			Object proxy = objMap.get(key(getCurrentDotNetSideProxy(), ref.id));
			if (proxy != null)
				return proxy;
			return makeProxy(ref.typeName, ref.id, proxyClass(ref.typeName));
		}
		if (obj instanceof Object[] && !(obj instanceof String[]))
		{
			Object[] array = (Object[]) obj;
			String elementSig = (sig != null && sig.startsWith("[")) ? sig.substring(1) : null;
			for (int i = 0; i < array.length; i++)
				array[i] = convertObjToJava(array[i], elementSig);
			if (elementSig != null)
				obj = typedArray(array, sig);
		}
		if (obj != null && !(obj instanceof DotNetObjectBase) && sig != null && sig.startsWith("L") && !sig.startsWith("Ljava."))
		{
			if (obj instanceof String)
				return DotNetWrapperFactory.makeDotNetString((String) obj);
			if (obj.getClass().isArray())
				return DotNetWrapperFactory.makeDotNetArray(obj);
			if (EnumInfo.isEnum(obj.getClass()))
				return DotNetWrapperFactory.makeDotNetEnum(obj);
			if (BoxedValueFactory.isBoxable(obj))
				return BoxedValueFactory.box(obj);
		}
		return obj;
	}

	/**
	 * @return The proxy class of a .NET type, or null when none is on the class path.
	 */
	static Class proxyClass(String dotNetTypeName)
	{
		try
		{
			Class c = ClassHelper.forName(DotNetArgTypeConverter.convertNested(dotNetTypeName));
			return DotNetObjectBase.class.isAssignableFrom(c) ? c : null;
		}
		catch (java.lang.ClassNotFoundException | LinkageError e)
		{
			return null;
		}
	}

	/**
	 * Makes the proxy of an existing .NET object through its class's (marker, String, long)
	 * constructor; with no proxy class, a plain DotNetObjectBase stands for the object.
	 */
	static DotNetObjectBase makeProxy(String dotNetTypeName, long objID, Class proxyClass)
	{
		if (proxyClass == null)
			return new DotNetObjectBase(marker, dotNetTypeName, objID);
		try
		{
			Constructor c = proxyClass.getDeclaredConstructor(InternalConstructorMarker.class, String.class, long.class);
			c.setAccessible(true);
			return (DotNetObjectBase) c.newInstance(marker, dotNetTypeName, Long.valueOf(objID));
		}
		catch (ReflectiveOperationException e)
		{
			throw new DotNetSideException("No proxy of " + dotNetTypeName + " could be made", e);
		}
	}

	/**
	 * Releases every .NET object that has a proxy.
	 */
	static void disposeAll()
	{
		dispose(null);
	}

	/**
	 * Releases the .NET objects made by the named thread.
	 */
	static void disposeAll(String threadName)
	{
		dispose(threadName);
	}

	private static void dispose(String threadName)
	{
		ArrayList<DotNetObjectBase> proxies = new ArrayList<DotNetObjectBase>();
		synchronized (objMap)
		{
			for (Iterator it = objMap.values().iterator(); it.hasNext();)
			{
				DotNetObjectBase proxy = (DotNetObjectBase) it.next();
				if (threadName == null || threadName.equals(proxy.creatorThread))
				{
					proxies.add(proxy);
					it.remove();
				}
			}
		}
		for (DotNetObjectBase proxy : proxies)
		{
			try
			{
				proxy.myDotNetSideProxy.release(proxy.theObjID);
			}
			catch (Throwable t)
			{
				// The object is gone from the table either way; a server that is down has
				// released it already.
			}
		}
	}

	// Helpers for generated proxies: each does the call, the conversions and the exception
	// translation in one place, so the generated members stay short.

	/**
	 * Constructs the .NET object of a generated proxy and registers it.
	 */
	protected void constructDotNet(String type, String[] types, Object[] args)
	{
		try
		{
			register(myDotNetSideProxy.construct(type, types, convertArgsFromJava(types, args)));
		}
		catch (JNBException e)
		{
			ExceptionFactory.throwException(e, objMap);
		}
	}

	/**
	 * Calls a .NET method for a generated proxy: an instance method of target, or, when target
	 * is null, a static method of type.
	 * @param sig The descriptor of the Java result type (see convertObjToJava).
	 * @return The result, converted to Java.
	 */
	protected static Object invokeDotNet(DotNetObjectBase target, String type, String method, String[] types, Object[] args, String sig)
	{
		try
		{
			Object[] converted = convertArgsFromJava(types, args);
			Object result = (target == null)
					? getCurrentDotNetSideProxy().objectStaticCall(type, method, types, converted)
					: target.myDotNetSideProxy.objectVirtualCall(target.theObjID, method, types, converted);
			return convertObjToJava(result, sig);
		}
		catch (JNBException e)
		{
			ExceptionFactory.throwException(e, objMap);
			return null;
		}
	}

	/**
	 * @return The array as an array of the class that sig names, e.g. System.Object[].
	 */
	private static Object typedArray(Object[] array, String sig)
	{
		try
		{
			Class c = ClassHelper.forName(sig);
			if (c.isInstance(array))
				return array;
			Object typed = Array.newInstance(c.getComponentType(), array.length);
			System.arraycopy(array, 0, typed, 0, array.length);
			return typed;
		}
		catch (java.lang.ClassNotFoundException e)
		{
			return array;
		}
	}
}
