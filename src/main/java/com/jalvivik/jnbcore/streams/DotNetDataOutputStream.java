package com.jalvivik.jnbcore.streams;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Writes the bridge's wire format: numbers in little-endian order (the .NET order), strings as a
 * byte count and UTF-8 bytes, and whole frames.
 */
public class DotNetDataOutputStream extends FilterOutputStream
{
	/** The payload size from which a frame is sent compressed. */
	public static final int COMPRESSION_THRESHOLD = 100000;

	public DotNetDataOutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void writeByte(int v) throws IOException
	{
		out.write(v);
	}

	public void writeShort(int v) throws IOException
	{
		out.write(v);
		out.write(v >>> 8);
	}

	public void writeChar(int v) throws IOException
	{
		writeShort(v);
	}

	public void writeInt(int v) throws IOException
	{
		writeShort(v);
		writeShort(v >>> 16);
	}

	public void writeLong(long v) throws IOException
	{
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}

	public void writeFloat(float v) throws IOException
	{
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException
	{
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Writes a string as its UTF-8 byte count and bytes; null is written as the count -1.
	 */
	public void writeString(String s) throws IOException
	{
		if (s == null)
		{
			writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		write(bytes);
	}

	/**
	 * @return The payload raw-deflated, as a "JNB81" frame carries it. A payload that does not
	 *         compress comes out larger than it went in.
	 */
	public static ByteArrayOutputStream deflate(byte[] payload)
	{
		Deflater deflater = new Deflater(5, true);
		deflater.setInput(payload);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			compressed.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return compressed;
	}

	/**
	 * Writes one frame: "JNB81" with the deflated payload when it is large enough and compress is
	 * true, otherwise "JNB80" with the payload as it is.
	 */
	public void writeFrame(byte[] payload, boolean compress) throws IOException
	{
		if (compress && payload.length >= COMPRESSION_THRESHOLD)
		{
			ByteArrayOutputStream compressed = deflate(payload);
			write(new byte[] { 'J', 'N', 'B', '8', '1' });
			writeInt(compressed.size());
			writeInt(payload.length);
			compressed.writeTo(this);
		}
		else
		{
			write(new byte[] { 'J', 'N', 'B', '8', '0' });
			writeInt(payload.length);
			write(payload);
		}
		flush();
	}
}
