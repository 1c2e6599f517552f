/*
 * Builds, with BCEL, a subclass of a named Java class whose chosen methods can be routed to
 * handlers outside Java, and then loads it. The constructor resolves the base class, creates the
 * generated class in the shared ClassGen and adds a pass-through constructor for each non-private
 * base constructor. Each addMethod call adds one override that asks OverrideManager.isDotNetCall
 * whether to run the base implementation; otherwise it hands the boxed arguments to
 * OverrideManager.addOverrideCall and returns or throws from the OverrideResultInfo it gets back.
 * bakeAndLoad must come last, since it serializes whatever methods the ClassGen holds at that
 * moment and defines the class.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/** Overrides the methods via BCEL after determining that there should be a .NET-side override */
//======================================================================
class OverrideClass implements Constants {
	
	/**
	 * Generator state shared by every method: the class being built, its constant pool and the
	 * factory that emits instructions into that pool.
	 */
	private ClassGen cg;
	private ConstantPoolGen cp;
	private InstructionFactory factory;
	
	/**
	 * Internal name of the generated class, always the caller's name plus "__dotNetOverrides";
	 * used as the owner of every generated method.
	 */
	private String className;
	private String baseClassName;
	
	/**
	 * Resolved base class; isOverridable starts its search for an overridable method here.
	 */
	private Class baseClass;

	/**
	 * Maps .NET primitive and string type names to Java classes so isOverridable can resolve them;
	 * any name not in the map goes to ClassHelper.forName.
	 */
	private static HashMap typeMap = new HashMap();
	
	static {
		typeMap.put("System.Int32", int.class);
		typeMap.put("System.Int64", long.class);
		typeMap.put("System.Int16", short.class);
		typeMap.put("System.Single", float.class);
		typeMap.put("System.Double", double.class);
		typeMap.put("System.SByte", byte.class);
		typeMap.put("System.Char", char.class);
		typeMap.put("System.Boolean", boolean.class);
		typeMap.put("System.String", String.class);
	}
	
	//----------------------------------------------------------------------
	public OverrideClass(String name, String javaBaseClassName) 
	                                         throws ClassNotFoundException {
	                                         	   		
		try {
			// Resolves the base class through the caller's class loader; a failure here surfaces
			// as the ClassNotFoundException below.
			baseClass = Class.forName(javaBaseClassName);
		    baseClassName = baseClass.getName();

	        // The generated class copies only the public or protected visibility of its base; a
	        // package-private base gives a class with just ACC_SUPER.
	        int access = ACC_SUPER;
			int modifiers = baseClass.getModifiers();
			if (Modifier.isPublic(modifiers)) {
				access |= ACC_PUBLIC;
			}
			else if (Modifier.isProtected(modifiers)) {
				access |= ACC_PROTECTED;
			}
			
		    className = name + "__dotNetOverrides";

	        // No interfaces and an empty source file name; the superclass is the name as passed,
	        // not the resolved name.
	        cg = new ClassGen(className, javaBaseClassName, "", access, new String [] { });
	        // Class file version is set to the Java 1.5 format.
	        cg.setMajor(org.apache.bcel.Const.MAJOR_1_5); cg.setMinor(org.apache.bcel.Const.MINOR_1_5);			    	
		    cp = cg.getConstantPool();
		    factory = new InstructionFactory(cg, cp);
		    
		    // add the constructors that call over
		    Constructor[] constructors = baseClass.getDeclaredConstructors();
		    // Private constructors cannot be called from a subclass, so they are skipped; every
		    // other declared constructor gets a forwarding copy.
		    for (int i = 0; i < constructors.length; i++) {
                int ctorModifiers = constructors[i].getModifiers();
                if (!Modifier.isPrivate(ctorModifiers))
                    addConstructor(constructors[i]);
		    }
		}
		catch (java.lang.ClassNotFoundException e) {
			// Rethrows with only the message, so the original exception is not attached as a
			// cause.
			throw new ClassNotFoundException(e.getMessage());
		}
	}
	
	//----------------------------------------------------------------------
	private void addConstructor(Constructor constructor) {
		// Emits a constructor with the same parameter types that passes every argument to the
		// matching base constructor through invokespecial.
		Class[] paramTypes = constructor.getParameterTypes();
		
        Type[] types = new Type[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++)
            types[i] = Type.getType(paramTypes[i]);
        
		// Public and protected constructors keep their visibility; package-private ones become
		// package-private in the generated class.
		int access = 0;
		int modifiers = constructor.getModifiers();
		if (Modifier.isPublic(modifiers)) {
			access = ACC_PUBLIC;
		}
		else if (Modifier.isProtected(modifiers)) {
			access = ACC_PROTECTED;
		}
        
        InstructionList instructions = new InstructionList();
        MethodGen mg = new MethodGen(access,
                                             Type.VOID,
                                             types, 
                                             null,
                                             "<init>",
                                             className, 
                                             instructions,
                                             cp);
                                             
        // Slot 0 holds this; parameters follow, with long and double taking two slots. For (int,
        // long, String) the loads use slots 1, 2 and 4.
        int index = 0;
                                                                                          
        instructions.append(factory.createLoad(Type.OBJECT, index++));          
        for (int i = 0; i < types.length; i++) {
            instructions.append(factory.createLoad(types[i], index));
            if ((types[i] == Type.LONG) || 
                                       (types[i] == Type.DOUBLE))
                index += 2;
            else
                index++;
        }
           
        // call the original method
        instructions.append(factory.createInvoke(baseClassName, "<init>",
                   Type.VOID , types, INVOKESPECIAL));
        // The constructor only forwards to the base; it does no other initialization.
        instructions.append(factory.createReturn(Type.VOID));
        
		// Stack and local sizes are computed from the finished instruction list, so they must
		// follow the last append.
		mg.setMaxStack();
		mg.setMaxLocals();
        cg.addMethod(mg.getMethod());
        instructions.dispose();
	}

	//----------------------------------------------------------------------
	/** Adds a method to the override class. Called when we determine that an override needs to be created */ 
	public void addMethod(String methodName, String[] javaArgTypes, 
			String returnJavaType, boolean isPublic, String[] exceptionTypes) {
			

	    // Argument, return and exception types are converted before the overridability check, so
	    // bad type names fail here even for a method that is then skipped.
	    Type[] paramTypes = 
	         AbstractJavaProxyMethod.convertArgTypes(javaArgTypes);
		    
        Type returnType = 
            DotNetArgTypeConverterJ2N.convertOneArgType(returnJavaType);
            
		Type[] exTypes = 
		    AbstractJavaProxyMethod.convertArgTypes(exceptionTypes);
      	    	  
		// Nothing is emitted when the base chain has no non-private, non-final, non-static method
		// with these argument types.
		if (!isOverridable(methodName, javaArgTypes))
			return;
			    
        // Only public or protected can be produced; the caller's flag chooses between them.
        int access, paramVarIndex;
        if (isPublic) { 
        	access = ACC_PUBLIC;        
        }
        else { 
        	access = ACC_PROTECTED;
        }
        InstructionList instructions = new InstructionList();
        MethodGen mg = 
                new MethodGen(access,
                                             returnType,
                                             paramTypes, 
                                             null,
                                             methodName,
                                             className, 
                                             instructions,
                                             cp);
                
        // Declares the throws clause from the raw exception type names; the converted exTypes are
        // used only for the instanceof tests further down.
        for (int i = 0; i < exceptionTypes.length; i++)
        	mg.addException(exceptionTypes[i]);                                     
        
        // local var for the rval
        LocalVariableGen lvg = 
        	mg.addLocalVariable("r", 
        	                    Type.getType(OverrideResultInfo.class), 
        	                    instructions.getStart(), 
        	                    null);     
                                                      
        // we need to call OverrideManager.isDotNetCall()
        
        // arg 1 is the class name
        instructions.append(new PUSH(cp, className));
        
        // arg 2 is the method name
        instructions.append(new PUSH(cp, methodName));
        
        // arg 3 is a string array describing the types
        instructions.append(new PUSH(cp, paramTypes.length));
        // Builds a String array of JVM signatures, one per parameter; for (int, String) it holds
        // "I" and "Ljava/lang/String;".
        instructions.append(factory.createNewArray(Type.STRING,
                                        (short) 1));
        for (int i = 0; i < paramTypes.length; i++) {
            // DUP keeps the array reference on the stack after each aastore, so the array is still
            // there for the next element and then for the call.
            instructions.append(InstructionConstants.DUP);
            instructions.append(new PUSH(cp, i));
            instructions.append(new PUSH(cp, 
                                                     paramTypes[i].getSignature()));
            instructions.append(factory.createArrayStore(Type.STRING));
        }
        
        // Stack now holds class name, method name and signature array; isDotNetCall leaves a
        // boolean.
        instructions.append(factory.createInvoke("com.jalvivik.jnbcore.OverrideManager", 
                           "isDotNetCall", 
                           Type.BOOLEAN, 
                           new Type[] {  
                              Type.STRING, 
                              Type.STRING, 
                              new ArrayType(Type.STRING, 1)}, 
                           INVOKESTATIC));
             
        // emit the code that jumps over the local case      
        BranchInstruction ifNotDotNetBranch = factory.createBranchInstruction(IFEQ, null);           
        // IFEQ branches when isDotNetCall returned false, so a false answer goes to the
        // addOverrideCall path and a true answer falls through to the base call.
        instructions.append(ifNotDotNetBranch);                  
        
        // emit the normal case code
        instructions.append(InstructionConstants.ALOAD_0);
        // local slot of each parameter; long and double take two slots
        paramVarIndex = 1;
        // Reloads the arguments with size-aware slots; for (double, int) the loads use slots 1 and
        // 3.
        for (int i = 0; i < paramTypes.length; i++) {
            instructions.append(factory.createLoad(paramTypes[i], paramVarIndex));
            paramVarIndex += paramTypes[i].getSize();
        }
           
        // call the original method
        instructions.append(factory.createInvoke(baseClassName, methodName,
                   returnType, paramTypes, INVOKESPECIAL));
        // invokespecial runs the base implementation directly, so this path never re-enters the
        // override.
        instructions.append(factory.createReturn(returnType));
                        
                        
        // the proxy processing code; arg 1 is the instance
        ifNotDotNetBranch.setTarget(instructions.append(InstructionConstants.ALOAD_0));       

        // arg 2 is the method
        instructions.append(new PUSH(cp, methodName));
        
        // arg 3 is a string array describing the types
        instructions.append(new PUSH(cp, paramTypes.length));
        instructions.append(factory.createNewArray(Type.STRING,
                                        (short) 1));
        for (int i = 0; i < paramTypes.length; i++) {
            instructions.append(InstructionConstants.DUP);
            instructions.append(new PUSH(cp, i));
            instructions.append(new PUSH(cp, 
                                                     paramTypes[i].getSignature()));
            instructions.append(factory.createArrayStore(Type.STRING));
        }
        
        // arg 4 is an object array representing the actual param values            
        instructions.append(new PUSH(cp, paramTypes.length));
        // Builds the Object array of actual argument values that addOverrideCall receives, walking
        // slots with the same size rule as above.
        instructions.append(factory.createNewArray(Type.OBJECT,
                                        (short) 1));
        paramVarIndex = 1;
        for (int i = 0; i < paramTypes.length; i++) {
        	instructions.append(InstructionConstants.DUP);
            instructions.append(new PUSH(cp, i));
            
            // box the value if its a primitive
            
            ObjectType objectType = null;
            // A primitive argument is boxed by building its wrapper: new, DUP, load the value,
            // then call the wrapper constructor, leaving one reference for aastore.
            if (paramTypes[i] instanceof BasicType) {
                objectType = getBoxedType((BasicType) paramTypes[i]);
                instructions.append(factory.createNew(objectType));
                instructions.append(InstructionConstants.DUP);
            }
            
            instructions.append(factory.createLoad(paramTypes[i], paramVarIndex));  
            paramVarIndex += paramTypes[i].getSize();
            
            // Reference arguments skip boxing and are stored into the array as loaded.
            if (objectType != null) {
            	instructions.append(factory.createInvoke(objectType.getClassName(),
                                                         "<init>", 
                                                         Type.VOID, 
                                                         new Type[] { paramTypes[i] },
                                                         Constants.INVOKESPECIAL));
            }
                         
            instructions.append(factory.createArrayStore(Type.OBJECT));                                                                                                
        }                                  

        // now call OverrideManager.addOverrideCall
        
        instructions.append(factory.createInvoke("com.jalvivik.jnbcore.OverrideManager", 
                           "addOverrideCall", 
                           Type.getType(OverrideResultInfo.class),
                           new Type[] {
                              Type.OBJECT,
                              Type.STRING,
                              new ArrayType(Type.STRING, 1),
                              new ArrayType(Type.OBJECT, 1)}, 
                           INVOKESTATIC));                                                 
        
        // The OverrideResultInfo is saved in local r because the code below reads it several
        // times.
        instructions.append(factory.createStore(Type.OBJECT, lvg.getIndex()));                      
        instructions.append(factory.createLoad(Type.OBJECT, lvg.getIndex()));                
        // isReturnValue chooses the path: nonzero returns result, zero goes to the exception
        // dispatch below.
        instructions.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", 
                                                    "isReturnValue", 
                                                    Type.BOOLEAN));
        
        // emit the branch instruction that jumps to the exception processing code
        BranchInstruction ifNotReturnBranch = factory.createBranchInstruction(IFEQ, null); 
        instructions.append(ifNotReturnBranch); 
        
        // emit the return value processing code
        instructions.append(factory.createLoad(Type.OBJECT, lvg.getIndex()));                
        
        // result is read as Object and must be converted to the declared return type before
        // returning.
        instructions.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", 
                                                    "result", 
                                                    Type.OBJECT));
                                                        
        // unbox the data
        
        if (returnType != Type.VOID) {
            // we need to emit the right cast
            if (returnType == Type.BOOLEAN) {
                // Primitive returns are unboxed with a cast to the wrapper and its xxxValue call,
                // so an int method expects an Integer in result; reference returns only get a
                // checkcast.
                instructions.append(factory.createCheckCast((ReferenceType) 
                    Type.getType(Boolean.class)));
                instructions.append(factory.createInvoke("java.lang.Boolean", "booleanValue", 
                                                       Type.BOOLEAN,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.BYTE) {
                instructions.append(factory.createCheckCast((ReferenceType)
                    Type.getType(Byte.class)));
                instructions.append(factory.createInvoke("java.lang.Byte", "byteValue", 
                                                       Type.BYTE,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.SHORT) {
                instructions.append(factory.createCheckCast((ReferenceType) 
                    Type.getType(Short.class)));
                instructions.append(factory.createInvoke("java.lang.Short", "shortValue", 
                                                       Type.SHORT,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.CHAR) {
                instructions.append(factory.createCheckCast((ReferenceType) 
                    Type.getType(Character.class)));
                instructions.append(factory.createInvoke("java.lang.Character", "charValue", 
                                                       Type.CHAR,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.INT) {
                instructions.append(factory.createCheckCast((ReferenceType)
                    Type.getType(Integer.class)));
                instructions.append(factory.createInvoke("java.lang.Integer", "intValue", 
                                                       Type.INT,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.LONG) {
                instructions.append(factory.createCheckCast((ReferenceType) 
                    Type.getType(Long.class)));
                instructions.append(factory.createInvoke("java.lang.Long", "longValue", 
                                                       Type.LONG,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.DOUBLE) {
                instructions.append(factory.createCheckCast((ReferenceType) 
                    Type.getType(Double.class)));
                instructions.append(factory.createInvoke("java.lang.Double", "doubleValue", 
                                                       Type.DOUBLE,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else if (returnType == Type.FLOAT) {
                instructions.append(factory.createCheckCast((ReferenceType) 
                    Type.getType(Float.class)));
                instructions.append(factory.createInvoke("java.lang.Float", "floatValue", 
                                                       Type.FLOAT,
                                                       new Type[] { },
                                                       INVOKEVIRTUAL));
            }
            else
                instructions.append(factory.createCheckCast(
                    (ReferenceType) returnType));
        }
        
        // return from the rval processing code
        instructions.append(factory.createReturn(returnType));
        
        // emit the exception processing code
        BranchInstruction nextBranch = ifNotReturnBranch;
       	// Tests result against each declared exception type in order; the first type it is an
       	// instance of is cast and thrown.
       	for (int i = 0; i < exTypes.length; i++) {
       		// try typecasting this exception type     
       		nextBranch.setTarget(instructions.append(factory.createLoad(Type.OBJECT, lvg.getIndex()))); 
       	    instructions.append(factory
       	            .createGetField("com.jalvivik.jnbcore.OverrideResultInfo","result", 
       	            Type.OBJECT));  
       	        
       		instructions.append(
       		           factory.createInstanceOf((ReferenceType)exTypes[i]));
      		// Each test's IFEQ is left open and later targeted at the next test, or at the default
      		// throw after the last type, so the tests form a chain.
      		nextBranch = factory.createBranchInstruction(IFEQ, null);
      		instructions.append(nextBranch);

      		// do the typecast and throw
      		
      		instructions.append(factory.createLoad(Type.OBJECT, lvg.getIndex()));                
      		instructions.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", 
                                                    "result", 
                                                    Type.OBJECT));
            
            // The cast to the matched exception type lets athrow throw it as that type.
            instructions.append(
            	factory.createCheckCast((ReferenceType)exTypes[i]));
            instructions.append(InstructionConstants.ATHROW);
       	}
       	
		// default is to throw a java.lang.Throwable
		nextBranch.setTarget(instructions.append(factory.createLoad(Type.OBJECT, lvg.getIndex())));                
		// Reached when isReturnValue is false and no declared type matched, or when no exception
		// types were given; result is cast to Throwable and thrown.
		instructions.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", 
                                                    "result", 
                                                    Type.OBJECT));
        instructions.append(factory.createLoad(Type.OBJECT, lvg.getIndex()));                
		instructions.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", 
                                                    "result", 
                                                    Type.OBJECT));
        
        instructions.append(
        	factory.createCheckCast((ReferenceType) 
            Type.getType(Throwable.class)));                                            
    	instructions.append(InstructionConstants.ATHROW);
        // finish off the method
		mg.setMaxStack();
		// Sizes must be computed after every branch target is set, since the last targets are
		// fixed only just above.
		mg.setMaxLocals();
        // The finished method goes into the shared ClassGen; it is part of the class only if
        // bakeAndLoad runs afterwards.
        cg.addMethod(mg.getMethod());
        instructions.dispose();       
	}
	
	//----------------------------------------------------------------------
	private static ObjectType getBoxedType(BasicType type) {
		// Maps each of the eight primitive BCEL types to its wrapper class type for boxing.
		if (type == Type.BOOLEAN) {
			return (ObjectType ) 
			    Type.getType(Boolean.class);
		}
		else if (type == Type.BYTE) { 
			return (ObjectType ) 
		        Type.getType(Byte.class);
		}
		else if (type == Type.CHAR) {
			return (ObjectType ) 
			    Type.getType(Character.class);
		}
		else if (type == Type.DOUBLE) {
			return (ObjectType ) 
			    Type.getType(Double.class);
		}
		else if (type == Type.FLOAT) {
			return (ObjectType ) 
			    Type.getType(Float.class);
		}
		else if (type == Type.INT) {
			return (ObjectType ) 
			    Type.getType(Integer.class);
		}		
		else if (type == Type.LONG) {
			return (ObjectType ) 
			    Type.getType(Long.class);
		}
		else if (type == Type.SHORT) {
			return (ObjectType ) 
			    Type.getType(Short.class);
		}
	    
	    // Any other BasicType, such as void, has no wrapper here and gives null.
	    return null;
	}

	//----------------------------------------------------------------------
	/** finishes the code and loads the class */
	public Class bakeAndLoad() {
        try {
         	// Serializes the class as built so far into memory; methods added after this call are
         	// not part of the loaded class.
         	ByteArrayOutputStream baos = new ByteArrayOutputStream();           
	        cg.getJavaClass().dump(baos);
            byte[] bytes = baos.toByteArray();
            // The bytes are defined through the shared JavaProxyClassLoader under the generated
            // class name.
            return JavaProxyClassLoader.instance().generateClass(className, bytes, 0, bytes.length);   
         }
         catch (java.io.IOException e) {
            // Write failures are reported as NoClassDefFoundError naming the class, without the
            // IOException.
            throw new java.lang.NoClassDefFoundError("Unable to create override class " + className);
         }	
	}
	
	//----------------------------------------------------------------------
	private boolean isOverridable(String methodName, String[] javaArgTypes) {
		// Resolves each argument type name to a Class, first through typeMap so names like
		// "System.Int32" become int.class.
		Class[] argTypes = new Class[javaArgTypes.length];
		for (int i = 0; i < argTypes.length; i++) {
			try {
		        Class mappedType = (Class) typeMap.get(javaArgTypes[i]);
		        if (mappedType != null)
			        argTypes[i] = mappedType;
		        else
			        argTypes[i] = ClassHelper.forName(javaArgTypes[i]);
			}
			catch (java.lang.ClassNotFoundException e) {
				// An unresolvable name leaves a null entry, so the lookup below can only match if
				// getDeclaredMethod accepts that entry.
				argTypes[i] = null;
			}
		}
		
		// walk all the base classes to find the method
		Class theClass = baseClass;
		
		// Walks from the base class up through its superclasses; the nearest class declaring the
		// method decides.
		while (theClass != null) {
			try {
				Method method = theClass.getDeclaredMethod(methodName, argTypes);
		        int modifiers = method.getModifiers();
		        // A private, final or static method cannot be overridden, so it is rejected even
		        // when an ancestor declares an overridable one.
		        if ((Modifier.isPrivate(modifiers)) ||
		            (Modifier.isFinal(modifiers) | Modifier.isStatic(modifiers)))
			        return false;
		        else
			        return true;
			}
			catch (NoSuchMethodException e) {
				theClass = theClass.getSuperclass();
			}
		}
		
		// The method was found in no class of the chain, so no override is made.
		return false;
	}	
}
