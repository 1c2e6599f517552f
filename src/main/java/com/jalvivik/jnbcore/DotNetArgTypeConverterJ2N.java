/*
 * Maps .NET type names to BCEL JVM types for generated proxy signatures. Primitives, String and
 * Void come from one lookup table. Array names are split into an element name and a dimension
 * count and rebuilt as an ArrayType. Any other name becomes an object type with the same name. A
 * second table maps some .NET collection and value types to Java library classes, and only
 * convertMappedCollection reads it.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

import java.util.Hashtable;

class DotNetArgTypeConverterJ2N implements ClassNameConstants  {
	

	/**
	 * Keys are .NET type names and values are BCEL types; the table is filled once in the static
	 * block.
	 */
	private static Hashtable bcelConversionTable = new Hashtable();

	private static Hashtable mappedCollectionTable = new Hashtable();


	
	static {
		// primitive .NET types
		bcelConversionTable.put("System.Boolean", Type.BOOLEAN);
		bcelConversionTable.put("System.SByte", Type.BYTE);
		bcelConversionTable.put("System.Int32", Type.INT);
		bcelConversionTable.put("System.Int16", Type.SHORT);
		bcelConversionTable.put("System.Int64", Type.LONG);
		bcelConversionTable.put("System.Single", Type.FLOAT);
		bcelConversionTable.put("System.Double", Type.DOUBLE);
		bcelConversionTable.put("System.Char", Type.CHAR);
		
		// lossy conversions - no large range numerics in Java, make narrowing wrapper one greater than .NET counterpart
		bcelConversionTable.put("System.Byte", Type.SHORT);
		bcelConversionTable.put("System.UInt16", Type.INT);
		bcelConversionTable.put("System.UInt32", Type.LONG);
		bcelConversionTable.put("System.UInt64", Type.FLOAT);

		// String is a container type (ref and value type), but has special status in Java and is directly mapped 
		bcelConversionTable.put("System.String", Type.STRING);
		bcelConversionTable.put("System.Void", Type.VOID);
		
		// .NET collections types that are directly mapped to Java 
		mappedCollectionTable.put("System.Collections.Hashtable", new ObjectType("java.util.Hashtable"));
		mappedCollectionTable.put("System.Collections.ArrayList", new ObjectType("java.util.ArrayList"));
		mappedCollectionTable.put("System.DateTime", new ObjectType("java.util.Date"));
		mappedCollectionTable.put("System.Decimal", new ObjectType("java.math.BigDecimal"));
	}
	
	public static Type convertMappedCollection(String dotNetArgType) {
		return (Type)mappedCollectionTable.get(dotNetArgType);
	}

	public static Type getBcelConversionType(String dotNetArgType) {
		return (Type)bcelConversionTable.get(dotNetArgType);
	}
    
	/**
	 * Returns true for every key in the conversion table except System.String, so System.Void also
	 * counts as primitive.
	 */
	public static boolean isPrimitive(String dotNetArgType) {
		if (bcelConversionTable.containsKey(dotNetArgType) && (!"System.String".equals(dotNetArgType)))
			return true;
	    return false;		
	}

	/**
	 * Example: "System.Int32[,]" is not in the table but contains '['. Its element is
	 * "System.Int32", which maps to int, and its dimension is 2, so the result is int[][]. A name
	 * such as "Foo.Bar" returns an ObjectType with exactly that name.
	 */
	public static Type convertOneArgType(String dotNetArgType) {
		Type result  = (Type) bcelConversionTable.get(dotNetArgType);
	
		if (result != null)  // direct conversion available
			return result;
	
		// deal with arrays
		if (isArray(dotNetArgType)) {
		    int dimension = getDimension(dotNetArgType);
			Type elemType = getElementType(dotNetArgType);
			result = new ArrayType(elemType, dimension);
		} 
		else {
			result = new ObjectType(dotNetArgType);
		}
	
		return result;
	}
	
	private static Type getElementType(String dotNetArgType) {
		// Only the text before the first '[' is kept, so "System.String[][]" yields
		// "System.String"; the recursive call then applies the normal mapping to the element.
		String elemArgType = dotNetArgType.substring(0, dotNetArgType.indexOf('['));
		
		return convertOneArgType(elemArgType);
		
	}
	public static boolean isPrimitiveOrString(String dotNetArgType) {
		if (isPrimitive(dotNetArgType)) 
			return true;
		if ("System.String".equals(dotNetArgType))
			return true;
			
		return false;
	}
	private static boolean isArray(String dotNetArgType) {
		return dotNetArgType.indexOf('[') != -1;
	}

	// counts '[' and ',' to get the total number of array dimensions
	private static int getDimension(String dotNetArgType) {
		int dims = 0;
		int length = dotNetArgType.length();
		// Worked values: "System.Int32[][]" gives 2, and "System.Int32[,,]" gives 3 (one '[' plus
		// two commas).
		for (int i=0; i<length; i++) {
			char lookAt = dotNetArgType.charAt(i);
			if (lookAt == '[' || lookAt == ',')
				dims++;
		}

		return dims;
	}
}
