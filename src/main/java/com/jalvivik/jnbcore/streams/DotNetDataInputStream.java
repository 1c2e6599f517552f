package com.jalvivik.jnbcore.streams;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the bridge's wire format: numbers in little-endian order (the .NET order), strings as a
 * byte count and UTF-8 bytes, and whole frames.
 */
public class DotNetDataInputStream extends FilterInputStream
{
	public DotNetDataInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Fills the whole array, as a socket may deliver a message in several pieces.
	 * @return The array's length.
	 * @exception EOFException If the stream ends first.
	 */
	public int read(byte[] b) throws IOException
	{
		int done = 0;
		while (done < b.length)
		{
			int n = in.read(b, done, b.length - done);
			if (n < 0)
				throw new EOFException();
			done += n;
		}
		return b.length;
	}

	public byte readByte() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return (byte) b;
	}

	public short readShort() throws IOException
	{
		return (short) ((readByte() & 0xFF) | (readByte() & 0xFF) << 8);
	}

	public char readChar() throws IOException
	{
		return (char) readShort();
	}

	public int readInt() throws IOException
	{
		return (readShort() & 0xFFFF) | (readShort() & 0xFFFF) << 16;
	}

	public long readLong() throws IOException
	{
		return (readInt() & 0xFFFFFFFFL) | ((long) readInt()) << 32;
	}

	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * @return The string, or null for a byte count of -1.
	 */
	public String readString() throws IOException
	{
		int length = readInt();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		read(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads one frame, "JNB80" or "JNB81", and returns its payload.
	 * @exception EOFException If the stream ends before a frame starts.
	 */
	public byte[] readFrame() throws IOException
	{
		byte[] preamble = new byte[5];
		read(preamble);
		if (preamble[0] != 'J' || preamble[1] != 'N' || preamble[2] != 'B' || preamble[3] != '8'
				|| (preamble[4] != '0' && preamble[4] != '1'))
			throw new IOException("Not a bridge frame");
		byte[] payload = new byte[readInt()];
		if (preamble[4] == '0')
		{
			read(payload);
			return payload;
		}
		int plainLength = readInt();
		read(payload);
		Inflater inflater = new Inflater(true);
		inflater.setInput(payload);
		ByteArrayOutputStream plain = new ByteArrayOutputStream(plainLength);
		byte[] buffer = new byte[8192];
		try
		{
			while (!inflater.finished() && plain.size() < plainLength)
			{
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Truncated compressed frame");
				plain.write(buffer, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			throw new IOException(e);
		}
		finally
		{
			inflater.end();
		}
		return plain.toByteArray();
	}
}
