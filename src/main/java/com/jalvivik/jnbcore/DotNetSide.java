package com.jalvivik.jnbcore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The DotNetSide class provides static methods that allow an application 
 * programmer to access the functionality of a .NET host.
 * The class provides two init methods, the arguments of which are either a
 * string containing the pathname to a property
 * file defining the host information, or an instance of class Properties
 * containing this information.
 * Use disposeAll() to destroy references to remote objects.
 */


public class DotNetSide implements PropertiesConstants, MessageKeys
{
    /**
     * A String containing the name of the .NET host's machine.
     */
    private static String  m_host;
    /**
     * The port number for the .NET host's connections.
     */
    private static int     m_port;
    /**
     * A String containing the name of the server type of the .NET host
     * to which the bridge is connected.
     */
    private static String  m_serverType;

    private static IDotNetSideProxy dotNetSideProxy;
    
    /**
     * The proxy of the server to which all requests are sent
     * for the moment, unless a thread-local one is set.
     */
    private static IDotNetSideProxy currentGlobalDotNetSideProxy;

    /**
     * A table that maps threads to proxies.  This is provided so that
     * we can support different threads communicating with different servers.
     * If a global proxy is specified, all threads use that one.  Otherwise
     * use the proxy associated with the current thread (if it exists).
     * A thread's entry goes when the thread is collected.
     */
    private static WeakHashMap threadProxyMap = new WeakHashMap();
    
    /**
     * True if we need to check the threadProxyMap for the current proxy.
     */
    private static boolean checkThreadProxyMap = false;
    
    /**
     * A flag that is set to true when the DotNetSide.init method has been called.
     */
    private static boolean  initWasCalled = false;

    /**
     * The table that maps server names to IDotNetSideProxy objects.
     */
    private static Hashtable serverTable = new Hashtable();

    /**
     * A flag that says if the current server has been set.
     */
    private static boolean serverIsSet = false;
    
    /**
     * A lock to make updating of the threadProxyMap thread-safe.
     */
    private static Object threadProxyMapLock = new Object();
    

    /**
     * Disallow instance creation from outside the class.
     */
    private DotNetSide()
    {
    }

    /**
     * Reads and parses the given property file. If the file cannot be read
     * or the property list is incorrect an exception is thrown.  This property
     * file can contain more information than just dotNetSide properties.
     *
     * @param propsFile The pathname of the property file.
     * @exception DotNetSideException If the properties cannot be set up.
     */
    public static void init(String propsFile) throws DotNetSideException
    {
    	// initWasCalled is set before init_common because init_common calls getProxy("default"),
    	// which throws unless this flag is true.
    	try
    	{
    		JavaSideProperties.setPropsFile(propsFile);
        	initWasCalled = true;
        	init_common();
    	}
    	catch (JavaSidePropertiesException sEx)
    	{
    		// Only the message of the properties exception is carried over; the exception itself
    		// is not attached as a cause.
    		throw new DotNetSideException(Messages.getString("DOTNETSIDE_INIT") + " " + sEx.getMessage());
    	}
    }

    /**
     * Reads and parses the given property information. If the property 
     * list is incorrect an exception is thrown.  This property
     * information can contain more information than just dotNetSide properties.
     *
     * @param properties An object of type Properties containing the bridge configuration 
     *                   information.
     * @exception DotNetSideException If the properties cannot be set up.
     */
    public static void init(Properties properties) throws DotNetSideException
    {
    	try
    	{
    		JavaSideProperties.setPropsObject(properties);
        	initWasCalled = true;
        	init_common();
    	}
    	catch (JavaSidePropertiesException sEx)
    	{
    		throw new DotNetSideException(Messages.getString("DOTNETSIDE_INIT") + " " + sEx.getMessage());
    	}
    }
    
	/**
	 * This method is called by both init methods to complete the
     * initialization of the class.
     */
	private static void init_common() throws JavaSidePropertiesException
    {
        JavaSideProperties props = JavaSideProperties.getInstance();

        m_host       = props.getProperty("dotNetSide.host");
        m_serverType = props.getProperty("dotNetSide.serverType");
        // If m_serverType is "sharedmem", don't fool with the port 
        // (since it won't be there).
        if (m_serverType != null && !m_serverType.toLowerCase().equals("sharedmem")) 
        {
          	// The comparison ignores case, so "SharedMem" also skips this block. In that mode no
          	// port is read and no "default" server is added, so isAlive() and resetDefaultServer()
          	// throw until a server named "default" exists.
          	String s_port = props.getProperty("dotNetSide.port"); 
            try
            {
             	// A missing port reaches parseInt as null, which also throws
             	// NumberFormatException, so it gets the same message. For example, "8085" gives
             	// 8085, while " 8085" fails because of the space.
             	m_port = Integer.parseInt(s_port);

            }
            catch (NumberFormatException ex)
            {
            	throw new JavaSidePropertiesException (Messages.getString("DOTNETSIDE_INIT_COMMON_1"));
            }
            // No need to do this if we're in shared mem mode
            IDotNetSideProxy defaultProxy = DotNetSide.getProxy("default");
            // The default server becomes the global one only if no server has been set yet. A
            // repeat init after setServer keeps the chosen server but replaces the "default"
            // entry.
            DotNetSide.addDefaultServer(defaultProxy);
        }
        else if (m_serverType == null)
        {
			// Both init paths require dotNetSide.serverType.
			throw new JavaSidePropertiesException(Messages.getString("DOTNETSIDE_INIT_COMMON_2"));
        }
    }	
	
	 /**
     * Destroys all of the remote object references.  This method should be
     * used with care, as one thread can easily destroy remote references
     * that are currently in use by another thread.
     */
    public static void disposeAll()
    {
        // Affects every thread's references, not just the caller's.
        DotNetObjectBase.disposeAll(); 
    }
 
    /**
     * Destroys the remote object references used by the specified thread.
     *
     * @param threadName A String containing the name of the thread whose
     *                   remote references are to be disposed.
     * @exception DotNetSideException If threadName is null.
     */
    public static void disposeAll(String threadName)
    {
    	if (threadName == null)
        {
    		// Thrown unchecked, since the method declares no exceptions.
    		throw new DotNetSideException (Messages.getString("DOTNETSIDE_DISPOSEALL_1"));
        }
    	
    	// Dispose the references of the given thread.  
        DotNetObjectBase.disposeAll(threadName); 
    }
	
    /**
     * Return a proxy for the configured server type, host and port.
     * @param name The name of the server whose proxy is to be returned.
     * @return An object of type IDotNetSideProxy that represents a connection to a 
     *         .NET host.
     * @exception DotNetSideException If init has not been called.
     */
	static IDotNetSideProxy getProxy(String name) throws DotNetSideException
    {
		// Guards against use before init, which would otherwise build a proxy from unset host,
		// type and port (port 0).
		if (!initWasCalled)
		{
			throw new DotNetSideException(Messages.getString ("DOTNETSIDE_GETPROXY_1"));
		}
	    return new DotNetSideProxy(m_serverType, m_host, m_port, name);
    }

	/**
     * Return a proxy for the requested serverType, hostName, and port.  
     * @param serverType The host type (as a String).
     * @param hostName   The host name (as a String).
     * @param portString The port (as a String).
     * @param name       The name of the server to which the proxy is connected.   
     * @return An object of type IDotNetSideProxy that represents a connection to a 
     *         .NET host.
     */
    static IDotNetSideProxy getProxy(String serverType, String hostName, String portString, String name)
    {
    	
    	// Unlike init, a bad or missing port here escapes as NumberFormatException rather than
    	// DotNetSideException. This path does not check initWasCalled, so addServer works before
    	// init.
    	int port = Integer.parseInt(portString);
    	return new DotNetSideProxy(serverType, hostName, port, name);
    }

    /**
     * Add the default server connection so it can be used like any other server.
     * @param proxy An object of type IDotNetSideProxy that represents a connection 
     *        to a .NET host.
     */
    static void addDefaultServer(IDotNetSideProxy proxy)
    {
    	// Replaces any earlier "default" entry.
    	serverTable.put("default", proxy);

    	// serverIsSet stops a later init from overriding a server picked with setServer.
    	if (!serverIsSet)
    	{
    		currentGlobalDotNetSideProxy = proxy;
    		serverIsSet = true;
    	}
    }

    /**
     * Read the properties from property file.
     * @param  fName A String containing the name of the property file.
     * @return An object of type Properties that contains the property
     *         name-value mappings. 
     * @exception DotNetSideException If the fName parameter equals null,
     *            the file does not exist, or reading the property file causes an IO error.
     */
    private static Properties getProperties(String fName) 
    {
    	try
    	{
            Properties  props = new Properties();
            InputStream inStr   = null;
            
            if (fName == null)
            {
        		throw new DotNetSideException (Messages.getString("DOTNETSIDE_GETPROPERTIES_1"));
            }

            // Both exceptions above are unchecked and not IOException, so they pass through the
            // catch with their own messages. getCanonicalFile may throw IOException, which ends up
            // as GETPROPERTIES_3.
            File f = new File(fName).getCanonicalFile();

            if (!f.exists())
            {
    			throw new DotNetSideException (Messages.getString("DOTNETSIDE_GETPROPERTIES_2") + " " + fName);
            }
            
            inStr = new BufferedInputStream(new FileInputStream(f));
            try {
                props.load(inStr);
            } finally {
                inStr.close();
            }
            return props;
    	}
    	catch (java.io.IOException e)
    	{
    		throw new DotNetSideException (Messages.getString("DOTNETSIDE_GETPROPERTIES_3") + " " + fName, e); 
    	}
    }
 
    /**
     * Add a server with a specific name.  The property list is provided in the 
     * property file specified by fName. 
     * @param name  A <code>String</code> containing the name that will be given to the server.
     * @param fName A <code>String</code> containing the name of the property file.
     * @exception DotNetSideException If the property file cannot be read or the server cannot be added.
     */
    public static void addServer(String name, String fName)
    {
    	addServer(name, DotNetSide.getProperties(fName));
    }
    
    /**
     * Add a server with a specific name.  The property list is provided in   
     * the Properties object passed in the props argument.
     * @param name  A <code>String</code> containing the name that will be given to the server.
     * @param props An object of type Properties that defines the configuration
     *  		    information for the server.
     * @exception DotNetSideException If the name is already in use or is "default".
     */ 
    public static void addServer(String name, Properties props)
    {
    	// A duplicate name is checked first; "default" is refused even in shared-memory mode,
    	// where it is not yet in the table. A null name makes Hashtable throw
    	// NullPointerException.
    	if (serverTable.containsKey(name))
		{
			throw new DotNetSideException (Messages.getString("DOTNETSIDE_ADDSERVER_1") + " " + name);
		}
		else if ("default".equals(name))
    	{
			throw new DotNetSideException (Messages.getString("DOTNETSIDE_ADDSERVER_2"));
    	}
		// Only the type, host and port are read from props; any other properties are ignored here.
		IDotNetSideProxy proxy = getProxy(props.getProperty("dotNetSide.serverType"), 
									props.getProperty("dotNetSide.host"), 
									props.getProperty("dotNetSide.port"), 
									name);
		serverTable.put(name, proxy);
    }

    /**
     * Set the current server to the named server.  This method sets the
     * default behavior for all threads throughout the application.
     * @param name A <code>String</code> containing the name of the server
     *             that's currently active (so we know which proxy to construct the
     *             object on).
     */ 
    public static void setServer(String name)
    {
    	setServer(name, true);
    }
    

  /**
   * Set the current server to the named server.  The argument "global" specifies whether this
   * is a global setting, or whether it's local to the current thread.
   * @param name  A <code>String</code> specifying the server that's currently active (so we
   *            know which proxy to construct the object on).
   * @param global <code>Boolean</code> specifying whether this is a global (application-wide)
   *               setting.
   *     
   */ 
	public static void setServer(String name, boolean global)
   	{
		// Only names added through addServer or addDefaultServer resolve. A null name makes
		// Hashtable throw NullPointerException.
		IDotNetSideProxy proxy = (IDotNetSideProxy) serverTable.get(name);
		
		if (proxy == null)
    	{
			throw new DotNetSideException (Messages.getString("DOTNETSIDE_SETSERVER") + " " + name);
    	}
    	
		// Now, this can be an application-global setting,
		// or only local to the current thread.
		if (global)
		{
			// Must wipe out the threadProxyMap, because 
			// now we don't allow it to be checked for a proxy.
			synchronized (threadProxyMapLock)
			{
				// A global choice discards every thread-local choice, so all threads then use the
				// new global proxy.
				checkThreadProxyMap = false; 
				threadProxyMap.clear();
			}
			currentGlobalDotNetSideProxy = proxy;
		}
		else // Set a thread-local setting.
		{
			synchronized (threadProxyMapLock)
			{
				// The map is keyed weakly by the Thread object; a global setServer clears it.
				threadProxyMap.put(Thread.currentThread(), proxy);
				checkThreadProxyMap = true;
			}
		}
		// Marks a server as chosen, so a later addDefaultServer leaves the global proxy alone.
		serverIsSet = true;
	}

 
    /**
     * Makes the default server the current one for all threads.
     */ 
    public static void resetDefaultServer()
    {
    	resetDefaultServer(true);
    }


	/**
     * Makes the default server the current one, either globally or
     * only for the current thread.
     * @param  resetCurrentServer A <code>Boolean</code> that specifies whether 
     *                            this is a global (application-wide) setting. 
     */ 
    public static void resetDefaultServer(boolean resetCurrentServer)
    {
		// "default" exists only after init outside shared-memory mode; otherwise setServer throws.
		setServer("default", resetCurrentServer);
    }

    /**
     * Returns the name of the current server.  This is ordinarily "default",
     * but can be any other name by virtue of using setServer().
     * @return <code>String</code> The name of the current server.  
     */  
    public static String currentServer()
    {
    	// The global proxy stays null until addDefaultServer or a global setServer has run. With
    	// no thread-local entry, this then throws NullPointerException.
    	return getCurrentDotNetSideProxy().getName();
    }
    
    /**
     * Returns the name of the server bound to an object.
	 * 
     * @param obj The object whose server name is to be returned.
     * @return The name of the server to which the given object is bound. 
     * @exception DotNetSideException If obj is null or not a proxy object.
     */ 
    public static String boundServer(Object obj)
    {
    	if (obj == null || !(obj instanceof DotNetObjectBase))
    	{
    		throw new DotNetSideException(Messages.getString("DOTNETSIDE_BOUNDSERVER"));
    	}
    	return ((DotNetObjectBase) obj).myDotNetSideProxy.getName();
    }
    
    /**
     * Returns the proxy for the server that is currently in use.
     * If thread-local settings are checked and the current thread has a
     * proxy, return that one.  Otherwise return the global one.
     * 
     * @return An object of type IDotNetSideProxy from which connections to the 
     *         the .NET host can be made.
     * 
     */ 
    static IDotNetSideProxy getCurrentDotNetSideProxy()
    {
    	IDotNetSideProxy proxy;
    	// The flag and the map are read under one lock, so a concurrent global setServer cannot
    	// clear the map between the two reads.
    	synchronized (threadProxyMapLock)
    	{
    		if (checkThreadProxyMap)
    		{
    			proxy = (IDotNetSideProxy) threadProxyMap.get(Thread.currentThread());
    			
    			// A thread without its own entry falls back to the global proxy.
    			if (proxy == null) // No mapping found, but checking is allowed -- must use default.
    			{
    				proxy = currentGlobalDotNetSideProxy;
    			}
    		}
    		else // No checking.
    		{
    			proxy = currentGlobalDotNetSideProxy;
    		}
    	}
    	return proxy;
    }
    
    /**
     * Return true if the default bridge connection is still alive, and false
     * otherwise.
     * @return A boolean that is true if the connection is still alive
     * and false otherwise.
     */
    public static boolean isAlive()
    {
    	return isAlive("default");
    }
    
    /**
     * Polls the named bridge connection.  Returns true if the poll succeeds,
     * false otherwise.
     * @param  name A String containing the name of the server connection to be    
     *              polled.
     * @return A boolean that is true if the connection is still alive
     *         and false otherwise.
     * @exception DotNetSideException If the specified server does not exist.
     */
    public static boolean isAlive(String name)
    {
    	// Looks up by name, not by the current server.
    	IDotNetSideProxy proxy = (IDotNetSideProxy) serverTable.get(name);
    	if (proxy == null)
    	{
			throw new DotNetSideException (Messages.getString("DOTNETSIDE_ISALIVE") + " " + name);
    	}
    	try
    	{
    		// Any throwable from the poll, Errors included, is reported as false.
    		proxy.poll();
    		return true;
    	}
    	catch (Throwable t)
    	{
    		return false;
    	}
    }

    /**
     * Releases a Java object that was passed to .NET as a delegate: its listener ends and the
     * .NET side is told to drop the callback.
     * @param cb The callback object.
     */
    public static void releaseCallback(DelegateMarker cb)
    {
        DotNetCallbackRegistry.getInstance().releaseCallback(cb);
    }
}
