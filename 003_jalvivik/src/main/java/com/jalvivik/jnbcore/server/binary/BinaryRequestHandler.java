package com.jalvivik.jnbcore.server.binary;

import java.io.InputStream;
import java.io.OutputStream;

class BinaryRequestHandler
{
	BinaryRequestHandler(BinaryServer server) { }
	void handleRequest(InputStream in, OutputStream out) throws Exception { throw new UnsupportedOperationException("issue #6"); }
}
