/*
 * Checks that the Java side's SSL listener serves a client whose certificate it trusts and refuses
 * both a client without a certificate and one held to TLSv1.1. keyPair runs the JDK keytool to
 * make a server and a client key store, and both certificates go into one trust store that both
 * ends use. The server gets its SSL setup through javaSide.* properties on a TestServer.
 */
package com.jalvivik.jnbcore.server;

import static org.junit.jupiter.api.Assertions.*;

import dotnetside.JavaSideClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinarySslTest
{
	private static final String PW = "changeit";
	private static final String[] INT = { "int" };

	static
	{
		// This JVM allows the old protocol versions, so what the server allows is tested.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
	}

	@Test
	void trustedClientIsServedOtherIsRefused(@TempDir Path dir) throws Exception
	{
		String serverKeys = keyPair(dir, "server"), clientKeys = keyPair(dir, "client");
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		// Each key store's alias equals its file name, so its certificate is read under that name.
		for (String name : new String[] { "server", "client" })
		{
			KeyStore keys = KeyStore.getInstance("JKS");
			try (InputStream in = Files.newInputStream(dir.resolve(name + ".jks")))
			{
				keys.load(in, PW.toCharArray());
			}
			trust.setCertificateEntry(name, keys.getCertificate(name));
		}
		String trusted = dir.resolve("trusted.jks").toString();
		try (OutputStream out = Files.newOutputStream(Path.of(trusted)))
		{
			trust.store(out, PW.toCharArray());
		}
		try (TestServer s = new TestServer("javaSide.useSSL", "true", "javaSide.keyStore", serverKeys, "javaSide.keyStorePassword", PW,
				"javaSide.trustStore", trusted, "javaSide.trustStorePassword", PW))
		{
			// connect retries while the server thread does not listen yet; the later connections
			// skip the retry because this one has shown the port is open.
			try (JavaSideClient c = s.connect(() -> JavaSideClient.connectSSL("127.0.0.1", s.port, clientKeys, trusted, PW)))
			{
				assertEquals("7f", c.callStatic("java.lang.Integer", "toHexString", INT, 127));
			}
			// With null client keys no client certificate is sent; the connection is made, and the
			// refusal shows at the first call as an IOException.
			try (JavaSideClient c = JavaSideClient.connectSSL("127.0.0.1", s.port, null, trusted, PW))
			{
				assertThrows(IOException.class, () -> c.callStatic("java.lang.Integer", "toHexString", INT, 127));
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(clientKeys), PW.toCharArray()), PW.toCharArray());
			TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trusts.init(trust);
			// This context uses the same trusted client keys and trust store, so TLSv1.1 is the
			// only thing that differs from the served client.
			SSLContext old = SSLContext.getInstance("TLSv1.1");
			old.init(keys.getKeyManagers(), trusts.getTrustManagers(), null);
			try (SSLSocket socket = (SSLSocket) old.getSocketFactory().createSocket("127.0.0.1", s.port))
			{
				socket.setEnabledProtocols(new String[] { "TLSv1.1" });
				assertThrows(IOException.class, socket::startHandshake);
			}
		}
	}

	/**
	 * Writes alias.jks in dir holding an RSA 2048 key pair with a two-day certificate, discards
	 * keytool's output, and fails the test on any nonzero exit code.
	 */
	private static String keyPair(Path dir, String alias) throws Exception
	{
		String file = dir.resolve(alias + ".jks").toString();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2",
				"-storetype", "JKS", "-keystore", file, "-storepass", PW, "-keypass", PW)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		return file;
	}
}
