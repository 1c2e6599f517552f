/*
 * STAND-IN: this is not the .NET side. It plays the .NET side's client of the Java side: it sends
 * the .NET -> Java operations (new, call, getField, setField, release) to a BinaryServer over the
 * bridge's wire protocol, with the bridge's own formatter and streams.
 */
package dotnetside;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.ObjectReference;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One connection to the Java side. Parameter types are given by their Java names as
 * Class.getName() writes them ("int", "java.lang.String", "[I"). A Java object comes back as an
 * ObjectReference; an exception on the Java side is thrown as JNBException with the Java class
 * name, the message and the id of the exception object.
 */
public class JavaSideClient implements AutoCloseable
{
	private final Socket socket;
	private final DotNetDataInputStream in;
	private final DotNetDataOutputStream out;

	public JavaSideClient(String host, int port) throws IOException
	{
		this(new Socket(host, port));
	}

	private JavaSideClient(Socket socket) throws IOException
	{
		this.socket = socket;
		in = new DotNetDataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DotNetDataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * Connects over TLS, showing the key in keyStore (none when null) and trusting the server
	 * certificates in trustStore; both are JKS files with the given password.
	 */
	public static JavaSideClient connectSSL(String host, int port, String keyStore, String trustStore, String password)
			throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore == null ? null : load(keyStore, password), password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(trustStore, password));
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return new JavaSideClient(context.getSocketFactory().createSocket(host, port));
	}

	private static KeyStore load(String file, String password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream is = new FileInputStream(file))
		{
			ks.load(is, password.toCharArray());
		}
		return ks;
	}

	public ObjectReference newObject(String type, String[] types, Object... args) throws IOException, JNBException
	{
		return (ObjectReference) send("new", "type", type, "types", types, "args", args);
	}

	public Object call(ObjectReference target, String method, String[] types, Object... args) throws IOException, JNBException
	{
		return send("call", "id", Long.valueOf(target.id), "method", method, "types", types, "args", args);
	}

	public Object callStatic(String type, String method, String[] types, Object... args) throws IOException, JNBException
	{
		return send("call", "type", type, "method", method, "types", types, "args", args);
	}

	public Object getField(ObjectReference target, String field) throws IOException, JNBException
	{
		return send("getField", "id", Long.valueOf(target.id), "field", field);
	}

	public void setField(ObjectReference target, String field, Object value) throws IOException, JNBException
	{
		send("setField", "id", Long.valueOf(target.id), "field", field, "value", value);
	}

	public void release(ObjectReference target) throws IOException, JNBException
	{
		send("release", "id", Long.valueOf(target.id));
	}

	/**
	 * Sends one request (op and key/value pairs) and returns the result of its reply.
	 */
	private Object send(String op, Object... keysAndValues) throws IOException, JNBException
	{
		CallArgs request = BinaryFormatter.newCallArgs();
		request.setArg("op", op);
		for (int i = 0; i < keysAndValues.length; i += 2)
			request.setArg((String) keysAndValues[i], keysAndValues[i + 1]);
		CallArgs reply;
		try
		{
			out.writeFrame(BinaryFormatter.serialize(request), true);
			reply = BinaryFormatter.deserialize(in.readFrame());
		}
		catch (SerializationException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		if (reply.getArg("exception") != null)
			throw (JNBException) reply.getArg("exception");
		return reply.getArg("result");
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
