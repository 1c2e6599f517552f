/*
 * Encodes a CallArgs into a byte payload and decodes such a payload back, leaving the encoding of
 * each primitive to the DotNet data streams. serialize writes the entry count, then each entry's
 * key string and its value through writeValue. deserialize reads the same layout in the same order
 * and rebuilds a BinaryCallArgs through setArg. Each value begins with one tag byte chosen from
 * the value's Java type, and arrays recurse element by element, so readValue must mirror
 * writeValue exactly. The tag table is the only state, and both directions share it.
 */
package com.jalvivik.jnbcore.formatters.binary;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes and reads a CallArgs as the payload of one frame: the number of entries, then each
 * entry's key and value. A value is a tag byte followed by its data.
 */
public final class BinaryFormatter
{
	/**
	 * writeValue and readValue must agree on these byte values, so renumbering one tag stops
	 * payloads written with the old number from being decoded.
	 */
	private static final int NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, INT = 4, LONG = 5, FLOAT = 6,
			DOUBLE = 7, CHAR = 8, STRING = 9, ARRAY = 10, OBJECT = 11, CALLBACK = 12, EXCEPTION = 13;

	private BinaryFormatter()
	{
	}

	/**
	 * Build the CallArgs to be serialized here, because serialize casts to BinaryCallArgs and
	 * fails with ClassCastException on any other CallArgs.
	 */
	public static CallArgs newCallArgs()
	{
		return new BinaryCallArgs();
	}

	public static byte[] serialize(CallArgs callArgs) throws SerializationException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DotNetDataOutputStream out = new DotNetDataOutputStream(bytes);
		Map table = ((BinaryCallArgs) callArgs).argTable;
		try
		{
			// The count comes first so deserialize knows how many key/value pairs to read; an
			// empty table writes only the count 0.
			out.writeInt(table.size());
			for (Iterator it = table.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				out.writeString((String) entry.getKey());
				writeValue(out, entry.getValue());
			}
		}
		catch (IOException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
		return bytes.toByteArray();
	}

	public static CallArgs deserialize(byte[] payload) throws SerializationException
	{
		DotNetDataInputStream in = new DotNetDataInputStream(new ByteArrayInputStream(payload));
		CallArgs callArgs = new BinaryCallArgs();
		try
		{
			// A read failure partway through is reported as a SerializationException, and the
			// entries already read are dropped with the unfinished CallArgs.
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readString();
				callArgs.setArg(key, readValue(in));
			}
		}
		catch (IOException e)
		{
			throw new SerializationException("Truncated or malformed payload: " + e, e);
		}
		return callArgs;
	}

	private static void writeValue(DotNetDataOutputStream out, Object value) throws IOException, SerializationException
	{
		// Boxed primitives and String are tested before the array check, and a value of no listed
		// kind is rejected by the final else.
		if (value == null)
			out.writeByte(NULL);
		else if (value instanceof Boolean)
		{
			out.writeByte(BOOLEAN);
			// The boolean is written as 1 or 0, and readValue takes any nonzero byte as true.
			out.writeByte(((Boolean) value).booleanValue() ? 1 : 0);
		}
		else if (value instanceof Byte)
		{
			out.writeByte(BYTE);
			out.writeByte(((Byte) value).byteValue());
		}
		else if (value instanceof Short)
		{
			out.writeByte(SHORT);
			out.writeShort(((Short) value).shortValue());
		}
		else if (value instanceof Integer)
		{
			out.writeByte(INT);
			out.writeInt(((Integer) value).intValue());
		}
		else if (value instanceof Long)
		{
			out.writeByte(LONG);
			out.writeLong(((Long) value).longValue());
		}
		else if (value instanceof Float)
		{
			out.writeByte(FLOAT);
			out.writeFloat(((Float) value).floatValue());
		}
		else if (value instanceof Double)
		{
			out.writeByte(DOUBLE);
			out.writeDouble(((Double) value).doubleValue());
		}
		else if (value instanceof Character)
		{
			out.writeByte(CHAR);
			out.writeChar(((Character) value).charValue());
		}
		else if (value instanceof String)
		{
			out.writeByte(STRING);
			out.writeString((String) value);
		}
		else if (value.getClass().isArray())
		{
			out.writeByte(ARRAY);
			// The component's Class.getName() lets the reader rebuild the array type; new int[]{7,
			// 9} is written as ARRAY, "int", length 2, then INT 7 and INT 9, with each element
			// tagged again.
			out.writeString(value.getClass().getComponentType().getName());
			int length = Array.getLength(value);
			out.writeInt(length);
			for (int i = 0; i < length; i++)
				writeValue(out, Array.get(value, i));
		}
		else if (value instanceof ObjectReference)
		{
			ObjectReference ref = (ObjectReference) value;
			// Object and callback references share one layout, so only this tag tells readValue
			// how to set isCallback.
			out.writeByte(ref.isCallback ? CALLBACK : OBJECT);
			out.writeString(ref.typeName);
			out.writeLong(ref.id);
		}
		else if (value instanceof JNBException)
		{
			JNBException e = (JNBException) value;
			out.writeByte(EXCEPTION);
			// The order here (type name, message, object id) must stay the same as the reads in
			// the EXCEPTION case.
			out.writeString(e.getDotNetType());
			out.writeString(e.getMessage());
			out.writeLong(e.getObjID());
		}
		else
			throw new SerializationException("A value of type " + value.getClass().getName() + " cannot be written");
	}

	private static Object readValue(DotNetDataInputStream in) throws IOException, SerializationException
	{
		// A tag matching no case ends in SerializationException at the default branch.
		int tag = in.readByte();
		switch (tag)
		{
		case NULL:
			return null;
		case BOOLEAN:
			return Boolean.valueOf(in.readByte() != 0);
		case BYTE:
			return Byte.valueOf(in.readByte());
		case SHORT:
			return Short.valueOf(in.readShort());
		case INT:
			return Integer.valueOf(in.readInt());
		case LONG:
			return Long.valueOf(in.readLong());
		case FLOAT:
			return Float.valueOf(in.readFloat());
		case DOUBLE:
			return Double.valueOf(in.readDouble());
		case CHAR:
			return Character.valueOf(in.readChar());
		case STRING:
			return in.readString();
		case ARRAY:
		{
			// For the name "int" this yields int.class, and Array.set below unboxes each Integer
			// read back into the primitive array.
			Class component = componentType(in.readString());
			int length = in.readInt();
			Object array = Array.newInstance(component, length);
			for (int i = 0; i < length; i++)
				Array.set(array, i, readValue(in));
			return array;
		}
		case OBJECT:
		case CALLBACK:
		{
			String typeName = in.readString();
			return new ObjectReference(typeName, in.readLong(), tag == CALLBACK);
		}
		case EXCEPTION:
		{
			String typeName = in.readString();
			String message = in.readString();
			return new JNBException(typeName, message, in.readLong());
		}
		default:
			throw new SerializationException("Unknown value tag " + tag);
		}
	}

	/**
	 * Primitive and String arrays keep their type; every other array is read as Object[].
	 */
	private static Class componentType(String name)
	{
		// Nested arrays are named like "[I" and object arrays like "java.lang.Integer", so both
		// fall to Object.class; an int[][] therefore comes back as an Object[] holding int[]
		// elements.
		switch (name)
		{
		case "boolean": return boolean.class;
		case "byte": return byte.class;
		case "short": return short.class;
		case "int": return int.class;
		case "long": return long.class;
		case "float": return float.class;
		case "double": return double.class;
		case "char": return char.class;
		case "java.lang.String": return String.class;
		default: return Object.class;
		}
	}
}
