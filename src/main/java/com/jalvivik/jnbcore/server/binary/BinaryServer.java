/*
 * Accepts client connections on a TCP or TLS server socket and hands each one to a pool of
 * BinaryWorker threads. The constructor reads the settings, looking each one up under its
 * "javaSide." name first and its bare name second, and splits the IP whitelist into per-entry
 * section arrays. start() launches the idle workers, opens the socket and blocks in an accept loop
 * until stop() closes the socket from another thread. The accept loop and finishing workers share
 * the idle queue `threads` and lock on it, and workers append themselves back to it after each
 * client.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.ClassWhiteListManager;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class BinaryServer implements Server, PropertiesConstants,
		DebugConstants, MessageKeys {

	// idle worker threads.
	Vector<BinaryWorker> threads;

	/**
	 * Read timeout in milliseconds that each worker sets on its client socket. It is separate from
	 * the fixed 5000 ms accept timeout in start().
	 */
	int timeout = 5000;

	/**
	 * Number of workers started up front, and also the largest size the idle queue may grow back
	 * to.
	 */
	int workers = 5;

	int port = 8085;

	int backlog = 50;

	/**
	 * Applied as TCP_NODELAY by the worker both in setSocket and in handleClient.
	 */
	boolean noDelay = true;

	/**
	 * Numbers the names of extra worker threads. It is only incremented from the accept loop.
	 */
	private int awNumber = 0;
	
	/**
	 * When null, the socket is created without an address, which accepts on any local address.
	 */
	InetAddress hostIP = null;
	
	/**
	 * When no worker is idle: true starts an extra thread for the client, false makes the accept
	 * loop wait for a worker to return.
	 */
	boolean allocateAdditional = true;
	/**
	 * Overwritten in the constructor from javaSide.useSSL, which is looked up with a default of
	 * "false".
	 */
	boolean useSSL = true;
	
	/**
	 * When hasWhiteList is false, inWhiteList is never called and whiteList stays null.
	 */
	boolean hasWhiteList;
	String[][] whiteList;
	
	private TrustManager[] trustManager = null; 
	
	/**
	 * Caches addresses that have already matched, so repeat clients skip the section compare.
	 * Rejected addresses are not cached and are re-checked on each connection.
	 */
	Set whiteListCache;

	/**
	 * Both fields are volatile because stop() writes them from a thread other than the one running
	 * the accept loop in start().
	 */
	private volatile boolean isStopped = false;
	private volatile ServerSocket serverSocket = null;

	/**
	 * An integer setting that does not parse throws ServerException with a per-setting message. A
	 * boolean setting changes only on "true" or "false", compared ignoring case.
	 */
	public BinaryServer(JavaSideProperties props) throws ServerException {

		ClassWhiteListManager.isSharedMem = false;
		threads = new Vector<BinaryWorker>();
		whiteListCache = Collections.synchronizedSet(new HashSet());
		
		// For example, if both javaSide.timeout=2000 and timeout=9000 are set, the prefixed key
		// wins and timeout becomes 2000.
		String timeoutString = props.getProperty("javaSide.timeout");
		if (timeoutString == null)
			timeoutString = props
					.getProperty("timeout");
		if (timeoutString != null) {
			try {
				timeout = Integer.parseInt(timeoutString);
			} catch (NumberFormatException nfe) {
				throw new ServerException(Messages
						.getString("BINARYSERVER_CONSTRUCTOR_1"));
			}
		}
		String workersString = props.getProperty("javaSide.workers");
		if (workersString == null)
			workersString = props.getProperty("workers");
		if (workersString != null) {
			try {
				workers = Integer.parseInt(workersString);
			} catch (NumberFormatException nfe) {
				throw new ServerException(Messages
						.getString("BINARYSERVER_CONSTRUCTOR_2"));
			}
		}

		String portString = props.getProperty("javaSide.port");
		if (portString == null)
			portString = props.getProperty("port");
		if (portString != null) {
			try {
				port = Integer.parseInt(portString);
			} catch (NumberFormatException nfe) {
				throw new ServerException(Messages
						.getString("BINARYSERVER_CONSTRUCTOR_3"));
			}
		}

		String backlogString = props.getProperty("javaSide.backlog");
		if (backlogString == null)
			backlogString = props.getProperty("backlog");
		if (backlogString != null) {
			try {
				backlog = Integer.parseInt(backlogString);
			} catch (NumberFormatException nfe) {
				throw new ServerException(Messages
						.getString("BINARYSERVER_CONSTRUCTOR_4"));
			}
		}

		String additionalString = props
				.getProperty("javaSide.allocateAdditional");
		if (additionalString == null)
			additionalString = props
					.getProperty("allocateAdditional");
		// For example, a value of "yes" matches neither branch, so allocateAdditional keeps its
		// default of true.
		if (additionalString != null) {
			if (additionalString.equalsIgnoreCase("true")) // default is true
			{
				allocateAdditional = true; 
			}
			else if (additionalString.equalsIgnoreCase("false")) 
			{
				allocateAdditional = false;
			}
			// if the string is anything else, leave "allocateAdditional" as is.
		}

		String noDelayString = props.getProperty("javaSide.nodelay");
		if (noDelayString == null)
			noDelayString = props.getProperty("nodelay");
		if (noDelayString != null) {
			if (noDelayString.equalsIgnoreCase("true")) // default is true
			{
				noDelay = true;
			}
			else if (noDelayString.equalsIgnoreCase("false"))
			{
				noDelay = false;
			}
			// if the string is anything else, leave "noDelay" as is.
		}

		// Unlike the other settings, this one has no bare-name fallback. getByName accepts a
		// literal address or a host name, and a failed lookup becomes a ServerException.
		String hostIPString = props.getProperty("javaSide.hostIP");
		if (hostIPString != null)
		{
		    try 
		    {
		    	hostIP = InetAddress.getByName(hostIPString);
		    } 
		    catch (UnknownHostException e) 
		    {
				throw new ServerException((Messages.getString("BINARYSERVER_CONSTRUCTOR_5")));
		    }
		}
		
		// Unlike the settings above, useSSL and warnNoSSL are read through
		// getFromPropertiesOrSystem with the defaults shown, not from props.
		String useSSLString = JavaSideProperties.getFromPropertiesOrSystem("javaSide.useSSL", "false");
		if (useSSLString != null)
		{
			if (useSSLString.equalsIgnoreCase("true"))
				useSSL = true;
			else if (useSSLString.equalsIgnoreCase("false"))
				useSSL = false;
		}
		
		String warnNoSSLProperty = JavaSideProperties.getFromPropertiesOrSystem("javaSide.warnNoSSL", "true");
		boolean willWarn = true;
		if (warnNoSSLProperty != null) {
			if (warnNoSSLProperty.equalsIgnoreCase("true"))
				willWarn = true;
			else if (warnNoSSLProperty.equalsIgnoreCase("false"))
				willWarn = false;
		}
		
		if (!useSSL && willWarn) {
			System.out.println("***Not using SSL***");
		}
		
		// parse the whitelist string.
		String wlstring = props.getProperty("dotNetSide.ipWhitelist", "127.0.0.1;0:0:0:0:0:0:0:1;::1");
		// A value of exactly "*" or "::" turns checking off. The default allows only the IPv4
		// loopback and the two IPv6 loopback spellings.
		if ((wlstring == null) || (wlstring.equals("*")) || (wlstring.equals("::")))
		{
			hasWhiteList = false;
			whiteList = null;
		}
		else 
		{
			hasWhiteList = true;
			String[] sections = wlstring.split(";");
			whiteList = new String[sections.length][];
			for(int i = 0; i < sections.length; i++)
			{
				whiteList[i] = sections[i].split("[\\.:]");
			}
		}
	}


	/**
	 * Splits the address text the same way as the whitelist entries. It then compares against each
	 * entry in order, and an entry matches only when it has the same number of sections and each
	 * section is equal to the address's or is "*".
	 */
	private boolean inWhiteList(String adrString) 
	{
		// if the address is in the whitelist cache, 
		// it is allowed. 
		if (whiteListCache.contains(adrString))
			return true;
		
		String[] secs = adrString.split("[\\.:]");
		
		for(int i = 0; i < whiteList.length; i++)
		{
			if ((whiteList[i].length == 1) && (("*".equals(whiteList[i][0])) || ("::".equals(whiteList[i][0])))) // all are allowed by wildcard
			{
				whiteListCache.add(adrString);
				return true; // if wildcard, all are allowed. 
			}
			if (secs.length == whiteList[i].length) // the number of sections is the same
			{
				boolean match = true;
				for(int j = 0; j < secs.length; j++)
				{
					if ((whiteList[i][j].equals("*")) || (whiteList[i][j].equals(secs[j]))) // the same or wildcard
					{
						match = true; // still not excluded yet. 
					}
					else
					{
						match = false; // specific numbers don't match, excluded. 
						break; // stop iterating over the digits and go to next whitelisted one. 
					}
					
				}
				if (match)
				{
					whiteListCache.add(adrString);
					return true;
				}
			}
		}
		return false; // nothing on the whitelist matches, thus not allowed. 
	}
	

	/**
	 * Blocks the calling thread for the life of the server. It returns normally only after the
	 * socket is closed or a timed-out accept sees isStopped, and every setup failure is rethrown
	 * as ServerException.
	 */
	public void start() throws ServerException {

		// initialize workers
		for (int i = 0; i < workers; i++) {
			BinaryWorker worker = new BinaryWorker(this);
			Thread t = new Thread(worker, "worker #" + i);
			t.setDaemon(true);
			t.start();
			threads.addElement(worker);
		}
	
		Socket socket = null;
		BinaryWorker worker = null;

		serverSocket = null;
		try {
			if (hostIP != null)
			{
				// The key store supplies the server certificate. A missing password property is
				// passed as null to both load and init.
				if (useSSL) {
					KeyStore  keyStore  = KeyStore.getInstance("JKS");
					String keyStoreFile = JavaSideProperties.getFromPropertiesOrSystem("javaSide.keyStore");
					if (keyStoreFile == null)
						throw new ServerException("missing javaSide.keyStore property");
					String keyStorePassword =  JavaSideProperties.getFromPropertiesOrSystem("javaSide.keyStorePassword"); // get password from either properties or runtime
					InputStream jksStream = null;
					jksStream = new FileInputStream(keyStoreFile);
			        try {
						keyStore.load(jksStream, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
					} finally {
	                    if (jksStream != null)
							jksStream.close();
					}
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init(keyStore, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
					
					// The trust manager built from this store checks client certificates, which
					// the socket created below requires.
					KeyStore  trustStore  = KeyStore.getInstance("JKS"); // note that this can refer to the same file as the keystore, but does not have to.
					String trustStoreFile = JavaSideProperties.getFromPropertiesOrSystem("javaSide.trustStore");
					if (trustStoreFile == null)
						throw new ServerException("missing javaSide.trustStore property");
					String trustStorePassword =  JavaSideProperties.getFromPropertiesOrSystem("javaSide.trustStorePassword"); // get password from either properties or runtime
					InputStream jksStream2 = null;
					jksStream2 = new FileInputStream(trustStoreFile);
			        try {
						trustStore.load(jksStream2, trustStorePassword != null ? trustStorePassword.toCharArray() : null);
					} finally {
	                    if (jksStream2 != null)
							jksStream2.close();
					}
					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(trustStore);
					
					SSLContext scontext = SSLContext.getInstance("TLSv1.2");
					scontext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	            	// The socket allows only TLSv1.2 with the factory's default cipher suites.
	            	// Because setNeedClientAuth(true) is set, a handshake without a client
	            	// certificate trusted by the trust store fails.
	            	serverSocket = scontext.getServerSocketFactory().createServerSocket(port, backlog, hostIP);
	           		((SSLServerSocket) serverSocket).setEnabledCipherSuites(scontext.getServerSocketFactory().getDefaultCipherSuites());
	           		((SSLServerSocket) serverSocket).setEnabledProtocols(new String[] {"TLSv1.2"});
	           		((SSLServerSocket) serverSocket).setWantClientAuth(true);
	           		((SSLServerSocket) serverSocket).setNeedClientAuth(true);
				} else {
					//Open a server socket on a given host and port. Bind the socket to the given IP address.
					serverSocket = new ServerSocket(port, backlog, hostIP);
				}
			}
			else
			{								
				if (useSSL) {
					KeyStore  keyStore  = KeyStore.getInstance("JKS");
					String keyStoreFile = JavaSideProperties.getFromPropertiesOrSystem("javaSide.keyStore");
					if (keyStoreFile == null)
						throw new ServerException("missing javaSide.keyStore property");
					String keyStorePassword =  JavaSideProperties.getFromPropertiesOrSystem("javaSide.keyStorePassword"); // get password from either properties or runtime
					InputStream jksStream = null;
					jksStream = new FileInputStream(keyStoreFile);
			        try {
						keyStore.load(jksStream, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
					} finally {
	                    if (jksStream != null)
							jksStream.close();
					}
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init(keyStore, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
					
					KeyStore  trustStore  = KeyStore.getInstance("JKS"); // note that this can be the same JKS file, but not necessarily
					String trustStoreFile = JavaSideProperties.getFromPropertiesOrSystem("javaSide.trustStore");
					if (trustStoreFile == null)
						throw new ServerException("missing javaSide.trustStore property");
					String trustStorePassword =  JavaSideProperties.getFromPropertiesOrSystem("javaSide.trustStorePassword"); // get password from either properties or runtime
					InputStream jksStream2 = null;
					jksStream2 = new FileInputStream(trustStoreFile);
			        try {
						trustStore.load(jksStream2, trustStorePassword != null ? trustStorePassword.toCharArray() : null);
					} finally {
	                    if (jksStream2 != null)
							jksStream2.close();
					}
					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(trustStore);
					
					SSLContext scontext = SSLContext.getInstance("TLSv1.2");
					scontext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	            	// Here hostIP is null, so the socket accepts on any local address, the same as
	            	// the plain socket below.
	            	serverSocket = scontext.getServerSocketFactory().createServerSocket(port, backlog, hostIP);
	           		((SSLServerSocket) serverSocket).setEnabledCipherSuites(scontext.getServerSocketFactory().getDefaultCipherSuites());
	           		((SSLServerSocket) serverSocket).setEnabledProtocols(new String[] {"TLSv1.2"});
	           		((SSLServerSocket) serverSocket).setWantClientAuth(true);
	           		((SSLServerSocket) serverSocket).setNeedClientAuth(true);
				} else {
	            	serverSocket = new ServerSocket(port, backlog);	
				}
			}
			
			// Send a timeout every 5 seconds on the wait, to monitor the stopping. 
			serverSocket.setSoTimeout(5000);

			// The loop is left only by the returns in the two catch blocks or by an exception.
			while (true) {

				socket = null;
				try {
					// When the 5000 ms accept timeout expires, a SocketTimeoutException (an
					// InterruptedIOException) is thrown. This lets the loop check isStopped
					// roughly every five seconds.
					socket = serverSocket.accept();
				} catch (InterruptedIOException iioe) {
					if (isStopped) {
						// Only idle workers are in the queue, so these are stopped. A worker busy
						// with a client is not reached here.
						while (!threads.isEmpty()) {
							worker = threads.elementAt(0);
							threads.removeElementAt(0);
							worker.stopWorker();
						}
						return;
					}
					else {
						continue; // try again
					}
				} catch (SocketException se) {
					// if the server was stopped, then the serverSocket was closed.
					// do clean up and return.
					while (!threads.isEmpty()) {
						// The catch is reached when stop() closes the socket during accept. The
						// idle workers are drained the same way as in the timeout branch.
						worker = threads.elementAt(0);
						threads.removeElementAt(0);
						worker.stopWorker();
					}
					return;
				}
				
				// The check uses the peer's textual host address, and a rejected connection is
				// closed without any reply.
				if (hasWhiteList && (!inWhiteList(socket.getInetAddress().getHostAddress()))) 
				{
					try
					{
						socket.close();
					}
					catch (Exception e) {
						// ignore
					}
					continue;
				}

				// Holding the queue's lock makes the empty check and the removal atomic against
				// workers re-adding themselves in run().
				synchronized (threads) {
					if (threads.isEmpty()) {
						// there is no idle worker thread.
						if (allocateAdditional) {
							// create and hand off to an additional worker.
							worker = new BinaryWorker(this);
							// The socket is set before the thread starts, so run() sees a non-null
							// socket and handles the client without waiting. This thread is not
							// marked as a daemon.
							worker.setSocket(socket);
							Thread t = new Thread(worker, "additional worker #"
									+ awNumber++);
							t.start();
						} else {
							// wait here for some worker to return
							while (threads.isEmpty())
								threads.wait();

							worker = threads.elementAt(0);
							threads.removeElementAt(0);
							worker.setSocket(socket);

						}
					} else {
						worker = threads.elementAt(0);
						threads.removeElementAt(0);
						// setSocket is synchronized on the worker and notifies it, which wakes the
						// wait() in its run() loop.
						worker.setSocket(socket);
					}
				}
			}
		} 
		catch (BindException be)
		{
			// BindException is a subclass of IOException, so it must be caught first to get its
			// own message, for example when the port is already in use.
			throw (new ServerException(Messages.getString("BINARYSERVER_START_1") + "\n" + Messages.getString("BINARYSERVER_START_2")));

		}
		catch (IOException ioe) {
			// This catch also covers a key store or trust store file that cannot be opened or
			// read.
			throw (new ServerException(Messages.getString("BINARYSERVER_START_3") + " "
					+ ioe.getMessage()));
		}
		catch (NoSuchAlgorithmException nsae) 
		{
			throw (new ServerException(Messages.getString("BINARYSERVER_START_3") + " "
					+ nsae.getMessage()));
		}
		catch (KeyManagementException kme)
		{
			throw (new ServerException(Messages.getString("BINARYSERVER_START_3") + " "
					+ kme.getMessage()));
		}
		catch (InterruptedException ie) 
		{
			
		}
		catch (KeyStoreException e)
		{
			throw (new ServerException(Messages.getString("BINARYSERVER_START_3") + " "
					+ e.getMessage()));
		}
		catch (CertificateException e)
		{
			throw (new ServerException(Messages.getString("BINARYSERVER_START_3") + " "
					+ e.getMessage()));
		} 
		catch (UnrecoverableKeyException e)
		{
			throw (new ServerException(Messages.getString("BINARYSERVER_START_3") + " "
					+ e.getMessage()));
		} 
		catch (JavaSidePropertiesException e) {
			throw (new ServerException("Missing javax.net.ssl.keyStore or keyStorePassword property"));
		}
		finally 
		{
			// Closing the socket here runs on every exit, including the normal return after
			// stop(), which has already closed it.
			try {
				if (serverSocket != null) serverSocket.close();
			} catch (IOException ioe) {}
		}
	}

	
	/**
	 * Returns without waiting for start() to finish draining the workers.
	 */
	public void stop() {
		// The flag is set before the socket is closed, so an accept that times out just before the
		// close also sees the stop.
		isStopped = true;
		
		// we are going to close the server socket. When it is closed, accept will trigger an exception, 
		// and stop() is not responsible for cleaning up the worker. 
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ioe) {
				
		}
	}
}
