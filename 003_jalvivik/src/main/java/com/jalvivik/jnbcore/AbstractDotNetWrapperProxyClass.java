package com.jalvivik.jnbcore;

import com.jalvivik.org.apache.bcel.classfile.Method;
import com.jalvivik.org.apache.bcel.generic.BasicType;
import com.jalvivik.org.apache.bcel.generic.InstructionConstants;
import com.jalvivik.org.apache.bcel.generic.InstructionList;
import com.jalvivik.org.apache.bcel.generic.MethodGen;
import com.jalvivik.org.apache.bcel.generic.PUSH;
import com.jalvivik.org.apache.bcel.generic.Type;

import java.util.HashSet;

/**
 * Proxy class base that adds stub methods for its interfaces. Each stub throws
 * NotImplementedException.
 */
abstract class AbstractDotNetWrapperProxyClass extends AbstractJavaProxyClass {
	
	private static final String NOTIMPLEMENTEDEXCEPTION = "com.jalvivik.jnbcore.NotImplementedException";
	protected static final String INIT = "<init>";
	protected static final String DOTNETWRAPPER = "com.jalvivik.jnbcore.DotNetWrapper";
    /**
     * Keys take the form "name (args)ret", for example "foo (I)V". They are shared across all
     * interfaces so a method declared by several interfaces is stubbed once. Both generation paths
     * must build keys in this same format.
     */
    private HashSet generatedSignatures = new HashSet();


	public AbstractDotNetWrapperProxyClass(String name, String parent, String[] interfaceNames, boolean isAbstract, boolean isInterface, boolean isValueType, boolean isSealed, boolean isThreadTrue)
    {
    	super(name, parent, interfaceNames, isAbstract, isInterface,isValueType, isSealed, isThreadTrue);
    }

    protected void generateInterfaceStubs(String[] interfaceNames)
	{
		for (int i = 0;i < interfaceNames.length;i++)
		{
			String interfaceName = interfaceNames[i];
            // The DotNetWrapper interface and interfaces unknown to the registry get no stubs.
            if (interfaceName.equals(DOTNETWRAPPER) || !DotNetClassRegistry.isPresent(interfaceName))
                continue;
            AbstractJavaProxyClass ajpc = (AbstractJavaProxyClass)ProxyJarFile.staticClassMap.get(interfaceName);
            // Interfaces without a proxy in staticClassMap are read by reflection instead.
            if (ajpc == null)
            {                
            	generateInterfaceStubAdobe(interfaceName);
            }
           else {
	            Method[] methods = ajpc.getMethods();
	            for (int j = 0;j < methods.length;j++)
	            {
	            	Method m = methods[j];
	            	String key = m.getName() + " " + m.getSignature();
	                if (generatedSignatures.contains(key))
	                	continue;
	                generatedSignatures.add(key);
					Type returnType = m.getReturnType();
					// Skips only when the type is String and java.lang.String is not in the
					// registry; every other type passes.
					if (!(returnType instanceof BasicType) && (returnType == Type.STRING) && !DotNetClassRegistry.isPresent(returnType.toString()))
	                	continue;
	                Type[] argTypes = m.getArgumentTypes();
	                boolean breaker = false;
	                for (int l = 0;l < argTypes.length;l++)
	                {
	                	if (!(argTypes[l] instanceof BasicType) && (argTypes[l] == Type.STRING) && !DotNetClassRegistry.isPresent(argTypes[l].toString()))
	                    {
	                        breaker = true;
	                        break;
	                    }
	                }
	                if (breaker)
	                	continue;
	                String methodName = m.getName();
					String msg = "The wrapper class " + name + " does not implement the method " + methodName + ".";
	                InstructionList il = new InstructionList();
	                
	                // The stub body is equivalent to: throw new NotImplementedException(msg).
	                MethodGen mg = new MethodGen(ACC_PUBLIC, returnType, argTypes,null, methodName, name, il, cp);
	                il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION));
	                il.append(InstructionConstants.DUP);
	                il.append(new PUSH(cp,msg));
	                il.append(factory.createInvoke(NOTIMPLEMENTEDEXCEPTION, INIT, Type.VOID, new Type[]{Type.STRING}, INVOKESPECIAL));
	                il.append(InstructionConstants.ATHROW);

	                // Max stack and locals are computed only after the instruction list is
	                // complete. The list is disposed once the method has been added.
	                mg.setMaxStack();
	                mg.setMaxLocals();
	                cg.addMethod(mg.getMethod());
	                il.dispose();
	            }
	        }
        }
    }
	
	/**
	 * Loads the interface without initializing it, through this class's loader. An interface that
	 * cannot be found yields no stubs.
	 */
	private void generateInterfaceStubAdobe(String interfaceName)
	{
		Class javaInterfaceClass = null;
		try {
	        javaInterfaceClass = Class.forName(interfaceName,false, this.getClass().getClassLoader());
		}
		catch (java.lang.ClassNotFoundException ex)
		{
			return;
		}
        java.lang.reflect.Method[] methods = javaInterfaceClass.getMethods();
        for (int j = 0;j < methods.length;j++)
        {
        	java.lang.reflect.Method m = methods[j];
        	// Builds the same key format as the proxy path, for example "foo
        	// (ILjava/lang/String;)V".
        	String key = m.getName() + " (";
        	Class[] paramTypes = m.getParameterTypes();
        	Type[] argTypes = new Type[paramTypes.length];
        	for (int x = 0; x < paramTypes.length; x ++)
        	{
        		argTypes[x] = Type.getType(paramTypes[x]);
        		key += argTypes[x].getSignature();
        	}
        	key += ")";
        	Type returnType = Type.getType(m.getReturnType());
        	key += returnType.getSignature();        		            	
            if (generatedSignatures.contains(key))
            	continue;
            generatedSignatures.add(key);
			// Skips only when the type is String and java.lang.String is not in the registry.
			if (!(returnType instanceof BasicType) && (returnType == Type.STRING) && !DotNetClassRegistry.isPresent(returnType.toString()))
            	continue;
            boolean breaker = false;
            for (int l = 0;l < argTypes.length;l++)
            {
            	if (!(argTypes[l] instanceof BasicType) && (argTypes[l] == Type.STRING) && !DotNetClassRegistry.isPresent(argTypes[l].toString()))
                {
                    breaker = true;
                    break;
                }
            }
            if (breaker)
            	continue;
            String methodName = m.getName();
			String msg = "The wrapper class " + name + " does not implement the method " + methodName + ".";
            InstructionList il = new InstructionList();
            
            MethodGen mg = new MethodGen(ACC_PUBLIC, returnType, argTypes,null, methodName, name, il, cp);
            il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION));
            il.append(InstructionConstants.DUP);
            il.append(new PUSH(cp,msg));
            il.append(factory.createInvoke(NOTIMPLEMENTEDEXCEPTION, INIT, Type.VOID, new Type[]{Type.STRING}, INVOKESPECIAL));
            il.append(InstructionConstants.ATHROW);

            mg.setMaxStack();
            mg.setMaxLocals();
            cg.addMethod(mg.getMethod());
            il.dispose();
        }		
	}
}
