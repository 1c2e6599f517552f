package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.util.HashSet;

/**
 * Base for generated wrapper proxies. For each registry interface the wrapper implements, it adds
 * BCEL-built stub methods that throw NotImplementedException.
 */
abstract class AbstractDotNetWrapperProxyClass extends AbstractJavaProxyClass
{

        /**
         * The JVM's internal name for constructors, needed for the INVOKESPECIAL that initialises
         * the exception.
         */
        protected static final String INIT = "<init>";
        protected static final String DOTNETWRAPPER = "com.jalvivik.jnbcore.DotNetWrapper";

        // We need this string to generate the right throw() statements.
        private static final String NOTIMPLEMENTEDEXCEPTION = "com.jalvivik.jnbcore.NotImplementedException";    
        
        // Track the signatures of the method of interfaces that we've generated,
        // so that we don't generate duplicates.  Note that we only generate one stub
        // for each method signature, even if more than one interface has that method
        // signature.
        private HashSet generatedSignatures = new HashSet();

/************************************************************
 * The constructor.
 ************************************************************/
public AbstractDotNetWrapperProxyClass(String name, String parent,
	      String [] interfaceNames, boolean isAbstract,
	      boolean isInterface, boolean isPublic,
	      boolean isSealed, boolean isThreadTrue)
{
	// Call the superclass constructor.
	super (name, parent, interfaceNames, isAbstract,
		     isInterface, isPublic, isSealed, isThreadTrue);
}
/***********************************************************
 * Generates methods that throw NotImplemented exceptions
 * for all methods of the given interfaces that are in the registry,
 * and adds them to the generated class.  Each signature is
 * generated only once.
 * 
 *@param  implementedInterfaceList  The names of the interfaces implemented
 *                                  by the wrapper.
 ***********************************************************/
	
protected void generateInterfaceStubs(String [] implementedInterfaceList)
{
	// An empty array adds no stubs. DotNetWrapper itself and interfaces missing from the registry
	// are skipped.
	for (int i=0; i<implementedInterfaceList.length; i++)
	{
                String theInterface = implementedInterfaceList[i];  

                // We must not generate the method stubs for DotNetWrapper,
                // nor for interfaces that are not in the registry.
                if (theInterface.equals(DOTNETWRAPPER) || 
                       !DotNetClassRegistry.isPresent (theInterface))  
                        continue;

                // Get the interface proxy from the class map.
            	AbstractJavaProxyClass theInterfaceProxy = (AbstractJavaProxyClass)ProxyJarFile.staticClassMap.get(theInterface);
                // Interfaces without a proxy in staticClassMap are read by reflection instead.
                if (theInterfaceProxy == null)
                {
                	generateInterfaceStubAdobe(theInterface);
                	continue;
                }
                
                // For each method in the interface, generate a dummy stub
                // that just throws a NotImplementedException, but does nothing else.
                Method [] theMethods = (theInterfaceProxy).getMethods();
                for (int j=0; j<theMethods.length; j++)
                {
                	Method m = theMethods[j];
                	
                	// First check and see if we've generated this method yet (if so, just
                	// skip it).  Otherwise, record that we're generating this method.
                	String signature = m.getName() + " " + m.getSignature();
                	// The key is the name plus the JVM descriptor, for example "size ()I". A class
                	// file may not hold two methods with the same name and descriptor, so two
                	// interfaces sharing one get a single stub. The set lives on this object and
                	// is never cleared, so it spans every call here.
                	if (generatedSignatures.contains(signature))  // Done this one, so just continue.
                		continue; 
                	else
                		generatedSignatures.add(signature);
                	
                    // Get the return type.  If it's "String", then it must be mapped
                    // to something in the registry -- otherwise we can't generate a method stub.
                    Type methodReturnType = m.getReturnType();
                        // The method is skipped only when the return type is java.lang.String
                        // and java.lang.String is not in the registry. Its
                        // signature was already recorded above, so a later interface with the same
                        // signature gets no stub either.
                        if (!(methodReturnType instanceof BasicType) && 
                        			methodReturnType.equals(Type.STRING) && 
                        			!DotNetClassRegistry.isPresent(methodReturnType.toString()))
                                continue;


                    // Get the argument types.  If any of them is "String", then it must be mapped
                    // to something in the registry -- otherwise we can't generate this method stub.
                    Type [] methodArgumentTypes = m.getArgumentTypes();
                    // One argument that fails the same String test skips the whole method.
                    boolean canGenerate = true;
                    for (int k=0; k<methodArgumentTypes.length; k++)
                    {
                    	if (!(methodArgumentTypes[k] instanceof BasicType) && 
                    			methodArgumentTypes[k].equals(Type.STRING) && 
                    			!DotNetClassRegistry.isPresent(methodArgumentTypes[k].toString()))
                    	{
                    		canGenerate = false;
                    		break;
                    	}
                    }
                    // If we can't generate it, just skip on by.
                    if (!canGenerate)
                    	continue;

                    // name is the interface method's name, while this.name is the class being
                    // generated. Both go into the message and the MethodGen.
                    String name = m.getName();
                    // Here we need to generate a method with this signature.
                    String abortMessage = "The wrapper class " + this.name + " does not implement the method " + name + ".";
                    
                	// A new list for each stub. It is disposed once the Method has been built from
                	// it.
                	InstructionList instructionList = new InstructionList();  

                	// A public method with the interface method's return and argument types.
                	MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, 
                			methodReturnType, methodArgumentTypes, null, name,
                	                            this.name, instructionList, cp);
                	
                    // Generate the code for instantiating a new com.jalvivik.jnbcore.NotImplementedException
                    // instance with an appropriate message   
                    // (note that instantiation leaves the reference on the stack, as it must).
                    instructionList.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION));
                    // Two copies of the new reference are needed. INVOKESPECIAL <init> consumes
                    // one together with the message, and ATHROW consumes the other. Without the
                    // DUP the stack would be empty at ATHROW.
                    instructionList.append(InstructionConstants.DUP);
                    // Adds the message to the constant pool cp and loads it.
                    instructionList.append(new PUSH(cp, abortMessage));
                    instructionList.append(factory.createInvoke(NOTIMPLEMENTEDEXCEPTION, INIT, 
                        Type.VOID, new Type[]{Type.STRING}, Constants.INVOKESPECIAL));  
           
                    // Generate the code for throwing it
                    instructionList.append(InstructionConstants.ATHROW);

                    // Set the max stack and local variable slots size in the 
                    // method object.
                    methodGen.setMaxStack();
                    // The sizes are computed from the code and the argument types. Here the stack
                    // peaks at 3 (reference, reference, message). Locals are 1 for this plus the
                    // argument slots, with long and double taking two each.
                    methodGen.setMaxLocals();

                	// Actually generate the method.
                	Method myMethod = methodGen.getMethod();
                    // Add the method to the class.
                    cg.addMethod(myMethod);
                    
                    // Dispose the instructions.
                    instructionList.dispose();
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
