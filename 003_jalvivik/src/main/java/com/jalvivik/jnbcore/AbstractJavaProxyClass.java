package com.jalvivik.jnbcore;

import com.jalvivik.org.apache.bcel.Constants;
import com.jalvivik.org.apache.bcel.classfile.InnerClass;
import com.jalvivik.org.apache.bcel.classfile.InnerClasses;
import com.jalvivik.org.apache.bcel.classfile.Method;
import com.jalvivik.org.apache.bcel.generic.ClassGen;
import com.jalvivik.org.apache.bcel.generic.ConstantPoolGen;
import com.jalvivik.org.apache.bcel.generic.InstructionFactory;
import com.jalvivik.org.apache.bcel.generic.ObjectType;

import java.io.ByteArrayOutputStream;

/**
 * Base for generated proxy classes. It builds a ClassGen with access flags, a filtered parent and
 * interfaces, and an InnerClasses attribute.
 */
abstract class AbstractJavaProxyClass implements Constants, IJavaProxyClass
{
                
    protected AbstractJavaProxyClass(String _name,
                                     String _parent,
                                     String[] _interfaceNames, 
                                     boolean isAbstract,
                                     boolean isInterface, 
                                     boolean isValueType,
                                     boolean isSealed,
                                     boolean isThreadTrue)
    {
        // Defaults: no nested classes, not final and not an enum.
        this(_name,_parent,_interfaceNames, new String[0], new boolean[0], isAbstract, isInterface, false, isValueType, isSealed, false, isThreadTrue);

    }

    protected AbstractJavaProxyClass(String _name,
                                     String _parent,
                                     String[] _interfaceNames, 
                                     String[] _nestedClasses, 
                                     boolean[] _isInterface, 
                                     boolean isAbstract,
                                     boolean isInterface, 
                                     boolean isValueType, 
                                     boolean isSealed,
                                     boolean isThreadTrue)
    {
    	this(_name, _parent, _interfaceNames, _nestedClasses, _isInterface, isAbstract, isInterface, false, isValueType, isSealed, false, isThreadTrue);

    }
    
    protected AbstractJavaProxyClass(String _name,
            String _parent,
            String[] _interfaceNames, 
            String[] _nestedClasses, 
            boolean[] _isInterface, 
            boolean isAbstract,
            boolean isInterface,
            boolean isFinal,
			boolean isValueType, 
			boolean isSealed,
			boolean isEnum,
			boolean isThreadTrue)
    {
		// All construction runs under one static lock, so two proxy classes are never built at the
		// same time.
		synchronized(synchronizationLock)
		{
		
    	this.name = _name;
    	this.parent = _parent;
    	this.isInterface = isInterface;
    	    	
    	// A null parent defaults to DotNetObjectBase.
    	if (parent == null)
        	parent = DOTNETOBJECTBASE;

        int accessFlags = ACC_PUBLIC | ACC_SUPER;

		// The final flag overrides abstract; a class is never marked both.
		if ((isAbstract == true) && (isFinal == false))
			accessFlags = accessFlags | ACC_ABSTRACT;

		// interface flags exclude ACC_SUPER
		
		if (isInterface)
			accessFlags = (accessFlags | ACC_INTERFACE) & (~ACC_SUPER);

        // Sealed makes a class final only when it is neither an interface nor abstract.
        if ((isFinal == true) || (isSealed == true && isInterface == false && isAbstract == false))
			accessFlags = accessFlags | ACC_FINAL;
		
        // Nested classes, whose names contain '$', are marked static unless they are interfaces.
        if (this.isNested() && !isInterface)
			accessFlags = accessFlags | ACC_STATIC;

        if (isEnum && isValueType)
			accessFlags = accessFlags | (ACC_ENUM | ACC_FINAL);
        
        String[] interfaceNames = DotNetClassRegistry.filterClasses(_interfaceNames);
        if (isThreadTrue)
        {
        	// Thread-true classes also implement the ThreadTrueMarker interface.
        	interfaceNames = ProxyJarFile.addMarkerInterface(interfaceNames, THREADTRUEMARKER);
        }
        
        // Enum value types keep their parent unfiltered; all others go through filterParent.
        if (!isValueType || !isEnum)
        	this.parent = filterParent(this.parent);
        
        cg = new ClassGen(DotNetArgTypeConverter.removeBrackets(this.name), 
                          this.parent,
                          "", 
                          accessFlags, 
                          interfaceNames,
                          isValueType);
        
        int myInnerClasses = 0;
                
        cp = cg.getConstantPool(); //cg constant pool

        // With null _nestedClasses, no InnerClasses attribute is written. Otherwise there is one
        // entry per enclosing level, followed by one per nested class. Example: "A$B$C" with 3
        // nested classes gives 2 + 3 = 5 entries.
        if (_nestedClasses != null)
        {
            int innerClassCount = _nestedClasses.length;
            if (this.isNested())
                {
                    myInnerClasses = this.nestingLevels();
                    innerClassCount = _nestedClasses.length + myInnerClasses;
                }               
            
        InnerClass[] inner_classes = new InnerClass[innerClassCount];
        
        if (this.isNested())
        {
        	for(int i = 0; i < myInnerClasses; i++)
        	{
        		String currentName = name;
        		String currentParent;

        		// For "A$B$C" (2 levels), i=0 gives "A$B" (outer "A", inner "B"), and i=1 gives
        		// "A$B$C" (outer "A$B", inner "C").
        		currentName = getNestedName(currentName,myInnerClasses - i - 1);
        		
        		int inClassFlags = ACC_PUBLIC | ACC_STATIC;
        		if (isInterface)
        			inClassFlags = (inClassFlags | ACC_ABSTRACT | ACC_INTERFACE) & (~ACC_SUPER);
        		if (isEnum) 
        			inClassFlags = inClassFlags | (ACC_ENUM | ACC_FINAL);
        		
        		// getting parent name

        		currentParent = currentName.substring(0,currentName.lastIndexOf(36));
        		
        		// getting inner name

        		String innerName = currentName.substring(currentParent.length() + 1);

        		inner_classes[i] = new InnerClass(cp.addClass(currentName),
        				cp.addClass(currentParent),
        				cp.addUtf8(innerName),
        				inClassFlags);
        	}
        }
        
        // Each nested name must start with this name plus one separator character; the rest is the
        // inner name, so "A$D" under "A" gives "D". _isInterface must be at least as long as
        // _nestedClasses.
        for(int i = 0;i < _nestedClasses.length;i++)
            {
        	   String currentName = name;
               String currentInnerName = _nestedClasses[i];
               String innerName = currentInnerName.substring(currentName.length() + 1);
               int flags = ACC_PUBLIC | ACC_STATIC;
               if (_isInterface[i] == true)
            	   flags = (flags | ACC_ABSTRACT | ACC_INTERFACE) & (~ACC_SUPER);

               inner_classes[i + myInnerClasses] = new InnerClass(cp.addClass(currentInnerName),
                                                                  cp.addClass(currentName),
                                                                  cp.addUtf8(innerName),
                                                                  flags);
            }
         if (innerClassCount > 0)
             {
                 // Attribute length is 2 bytes for the count plus 8 per entry; 5 entries give 42.
                 InnerClasses inner_class_attribute = new InnerClasses(cp.addUtf8("InnerClasses"),
                                                                       2 + innerClassCount * 8,
                                                                       inner_classes,cp.getConstantPool());
                 cg.addAttribute(inner_class_attribute);
             }
        }
		// Created after the class and its constant pool, which subclasses use through factory and
		// cp.
		factory = new InstructionFactory(cg,cp);
		}
    }
    
    /**
     * Serializes the class as it is at the time of the call, including methods added so far.
     */
    public ByteArrayOutputStream bake() throws java.io.IOException
    {
    	ByteArrayOutputStream bs = new ByteArrayOutputStream();
    	cg.getJavaClass().dump(bs);
        return bs;
    }

    private boolean isNested()
    {
        // 36 is '$', the nested-class separator.
        if (name.indexOf(36) != -1)
            return true;
        else
            return false;
    }

    private int nestingLevels()
    {
    	int s = 0;
    	int len = name.length();
    	for(int i = 0;i < len;i++)
    	{
    		if (name.charAt(i) == '$')
    			s++;
    	}
        return s;
    }
    
    /**
     * Removes the given number of trailing "$segment" parts, so ("A$B$C", 1) gives "A$B".
     */
    private static String getNestedName(String name, int levels)
    {
    	if (levels == 0)
    		return name;
    	else
    		return getNestedName(name.substring(0, name.lastIndexOf("$")),levels-1);
    }

     /**
     *  Checks whether parent class denotes a class which is known to
     *  the JalviVik system.  If not, looks for an internal substitute
     *  that can be used in place of the original parent.
     */
    
    private String filterParent(String _parent)
    {	
        if (DotNetClassRegistry.isPresent(_parent))
            {
                // the parent is known to the JalviVik system, so use it as is
                
                return _parent;
            }
        else
            {
                // look for a substitute that the JalviVik runtime will understand

                return DotNetClassRegistry.getSubstituteProxy(_parent,this.name);
            }
    }
    
    protected Method[] getMethods()
    {
    	return cg.getMethods();
    }
    
    protected String name;
    protected String parent;
    protected boolean isInterface;
    protected ClassGen cg;
    protected ConstantPoolGen cp;
    protected InstructionFactory factory;
 
    
    protected static final String DOTNETOBJECTBASE = "com.jalvivik.jnbcore.DotNetObjectBase";
    protected static final String MARKER = "marker";
    protected static final String INIT = "<init>";
    protected static final String THREADTRUEMARKER = "com.jalvivik.jnbcore.ThreadTrueMarker";
    protected static final ObjectType MARKER_TYPE = new ObjectType("com.jalvivik.jnbcore.InternalConstructorMarker");
    private static final Object synchronizationLock = new Object();


}
