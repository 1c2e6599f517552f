package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * This class cannot be instantiated directly.<BR>
 * However, you can use it as <BR>
 * a place to register and unregister overrides<BR>
 * by calling its static methods, such as registerOverrides,<BR>
 * unregisterOverrideObject, and isOverrideObject.<BR>
 */

public final class Overrides extends DotNetObjectBase
{
  /**
   * Overrides holds only static registries. Its constructors exist so that it counts as a proxy
   * subclass of DotNetObjectBase.
   */
  private final String dotNetType = "com.jalvivik.jnbcore.Overrides";
    
    /**
     * This is a map of the classes of the overrides, and
     * their OverrideInfo objects<BR>
     * that contains a list of the override methods.
     * If a class doesn't have any, it will be mapped to 
     * a special OverrideInfo object<BR>
     * notOverrideObject.
     */
    static private Hashtable overrideClasses = new Hashtable();
    
    /**
     * The list of classes that have registered overrides.
     */
    static private HashSet<Class> overrideClassList = new HashSet<Class>();

    /**
     * This is the list of formal parameters for the constructors.
     */
    private static final Class [] internalConstructorParams1 = 
        new Class [] {InternalConstructorMarker.class, String.class};
    /**
     * This is the list of formal parameters for the constructors.
     */
    private static final Class [] internalConstructorParams2 = 
        new Class [] {InternalConstructorMarker.class, String.class, long.class};
    /**
     * This is the list of override Methods of the class being registered.
     */
    private static List<Method> overrideMethodInfo = null;
    
    /**
     * This is a boolean that is set to true if the class
     * already had its method info extracted.
     */
    private static boolean alreadyDone = false;

    /**
     * This is a marker object to indicate that this
     * class doesn't have any overrides.
     */
    private static final OverrideInfo notOverrideObject = new OverrideInfo(); 
    
    /**
     * This is the set of registered objects which have overrides,
     * each wrapped so that it is looked up by identity.
     */
    static private HashSet<Object> registeredOverrideObjects = new HashSet<Object>();


  /**
   * Constructor
   * @param internalConstructorMarker The internal constructor marker.
   * @param theID The ID assigned to the .NET-side object.
   */
  protected Overrides(InternalConstructorMarker internalConstructorMarker, String theID)
  {
    // Same parameter list as internalConstructorParams1.
    super(internalConstructorMarker, theID);
  }

  /**
   * Constructor
   * @param internalConstructorMarker The internal constructor marker.
   * @param theID The ID assigned to the .NET-side object.
   * @param objID The object ID.
   */
  protected Overrides(InternalConstructorMarker internalConstructorMarker, String theID, long objID)
  {
    // Same parameter list as internalConstructorParams2.
    super(internalConstructorMarker, theID, objID);
  }

  /**
   * The constructor is private so that this class can't
   * be instantiated.
   */
  private Overrides() {
    super(marker, "com.jalvivik.jnbcore.TargetReporter");
  }
    
   /**
     * This routine returns true if the class of the specified object
     * is one that has been registered as having overrides.
     * @param obj The object to test for.
     * @return True, if the object is an override object.
     */
    public static boolean isOverrideObject(Object obj)
    {
        // Matches the exact class only, so a subclass of a registered class is not an override
        // object unless it registers itself. A null obj throws NullPointerException.
        return overrideClassList.contains(obj.getClass());
    }

    /**
     * If the object is an override object, this returns the
     * name of its class with _javaOverrides added.  If not,
     * it returns the given class name.
     * @param obj The object whose class is being searched for.
     * @param fullDotNetClassName The class name returned for other objects.
     * @return The right full .NET name for it.
     */
    public static String getOverrideClassName(Object obj, String fullDotNetClassName)
    {
        Class theProxyClass = obj.getClass();
        if (overrideClassList.contains(theProxyClass))
        {
            // For example, "pkg.MyProxy" gives "pkg.MyProxy_javaOverrides". The Java class name is
            // used, not fullDotNetClassName.
            return theProxyClass.getName() + "_javaOverrides";
        }
        else
        {
            return fullDotNetClassName;
        }
    }
    /**
     * This call is used to register the overrides of the
     * calling class, a subclass of a proxy.  Only call it
     * in the static initializer.  If there
     * are no overrides, nothing is sent to the .NET side.
     * @exception IllegalStateException thrown if 
     * it is not called from a static initializer, or if
     * the calling class does not inherit from DotNetObjectBase,
     * or inherits from a by-value proxy class.
     */
   public static void registerOverrides()
   {
       // Retrieve class name of the class in which this routine was
       // called from the runtime stack.
       StackTraceElement [] stackTraceElementArray = Thread.currentThread().getStackTrace();
       // Index 0 is getStackTrace, 1 is this method, and 2 is its caller. Calling through a helper
       // puts the helper at index 2, so the <clinit> test below fails.
       String callingRoutine = stackTraceElementArray[2].getMethodName();
       String callingRoutineClassName = stackTraceElementArray[2].getClassName();
       
       // This is the class in which the caller is.  It should 
       // inherit from DotNetObjectBase, and this routine should be 
       // called from its static constructor.
       Class callingRoutineClass = null;
       try
       {
    	   // If the class cannot be found, callingRoutineClass stays null and isAssignableFrom
    	   // below throws NullPointerException.
    	   callingRoutineClass = ClassHelper.forName(callingRoutineClassName);
       }
       catch (java.lang.ClassNotFoundException e)
       {
    	   // Do nothing.
       }
       
       // "<clinit>" is the JVM name of a static initializer.
       if (!callingRoutine.equals("<clinit>"))
       {
           throw new IllegalStateException("Overrides.registerOverrides() may only be called from a static constructor.");
       }
       // If not a descendant of DotNetObjectBase, throw an error
       else if (!DotNetObjectBase.class.isAssignableFrom(callingRoutineClass))
       { 
           throw new IllegalStateException("Overrides.registerOverrides() may only be called from a class that inherits from a proxy class.");
       }
       else
       {
    	   // Find the nearest class, starting at the calling class,
    	   // that declares one of the internal constructors.
    	   // No class on the way may be marked by ByValueMarker.
    	   Class markedClass = null;
    	   // The walk starts at the calling class itself. isAssignableFrom also sees inherited
    	   // interfaces, so a by-value ancestor is already detected on the first pass.
    	   for (Class testMarkedClass = callingRoutineClass; testMarkedClass != null; testMarkedClass = testMarkedClass.getSuperclass())
    	   {
    		   if (ByValueMarker.class.isAssignableFrom(testMarkedClass))
    		   {
    			    throw new IllegalStateException("Overrides.registerOverrides() may not be called from a class that inherits from a by-value proxy class.");
    		   }
    		   Constructor constructor1 = null;
    		   Constructor constructor2 = null;
    		   // First check and see if there is internal constructor 1.
    		   try
    		   {
    			   // getDeclaredConstructor finds constructors of any access, but only those
    			   // declared on this exact class with exactly these parameter types.
    			   constructor1 = testMarkedClass.getDeclaredConstructor(internalConstructorParams1);
    		   }
    		   catch (NoSuchMethodException e)
    		   {
    			   // Just do nothing -- constructor1 is null already.
    		   }
    		   // Now check for internal constructor 2.
    		   try
    		   {
    			   constructor2 = testMarkedClass.getDeclaredConstructor(internalConstructorParams2);
    		   }
    		   catch (NoSuchMethodException e)
    		   {
    			   // Do nothing -- constructor2 is null already.
    		   }

    		   // If we have either constructor, then this is the proxy class.
    		   if (constructor1 != null || constructor2 != null)
    		   {
    			   // If no class declares either constructor, markedClass stays null, and
    			   // openOverrides' markedClass.getName() throws when the class has overrides.
    			   markedClass = testMarkedClass; // That's who's marked.
    			   break; 
    		   }
    	   }

           // First record the callingRoutineClass in the
           // class list.
           overrideClassList.add(callingRoutineClass);
           // Check and see if the class has overrides.
           // This gets the list of overrides for the class.
           if (hasOverrides(callingRoutineClass))
           {
        	   
               // The class was added to overrideClassList above, whether or not it has overrides.
               // hasOverrides passes its results back through the static fields alreadyDone and
               // overrideMethodInfo. A class already in the cache is not sent to .NET again, even
               // if its earlier registration failed partway.
               if (alreadyDone == true) // The methods were already registered for this class.
            	   return;
               if (overrideMethodInfo == null)
                   return;
        	   
        	   // Create the override fixups.
               openOverrides(callingRoutineClass.getName(), markedClass.getName());
               // Every registerOverride falls between openOverrides and closeOverrides for the
               // same class name. An exception in between skips closeOverrides.
               int limit = overrideMethodInfo.size();
               for (int i = 0; i < limit; i++)
               {
                   // This is the method being parsed.
                   Method method = overrideMethodInfo.get(i);
                   Class[] parameterTypes = method.getParameterTypes();
                   // Create the array of full parameter names.
                   String[] parameterNames = new String[parameterTypes.length];
                   for (int aParameter = 0; aParameter < parameterTypes.length; aParameter++)
                   {
                       // Class.getName forms are sent, for example "int", "java.lang.String", "[I"
                       // for int[] and "[Ljava.lang.String;" for String[].
                       parameterNames[aParameter] = parameterTypes[aParameter].getName();
                   }
                   // Now we register the override for the method.
                   registerOverride(callingRoutineClass.getName(), method.getName(), parameterNames, 
                           method.getReturnType().getName(), 
                           Modifier.isPublic(method.getModifiers()));
               }
               // Close the override fixups
               closeOverrides(callingRoutineClass.getName());
           }
       }
   }

   /**
    * This method determines if the specified class has any overrides
    * or not, and sets overrideMethodInfo and alreadyDone accordingly.
    * @param callingRoutineClass The class whose overrides we're checking.
    * @return boolean True if the callingRoutineClass has overrides.
    */
   private static boolean hasOverrides(Class callingRoutineClass) 
   {
	   // The cache is keyed by Class. notOverrideObject marks a class already known to have no
	   // overrides.
	   OverrideInfo classInfo = (OverrideInfo)overrideClasses.get(callingRoutineClass);
       // Do we already know the right status for it?
       if (classInfo != null)
       {
    	   // This is an identity comparison with the shared marker.
    	   if (classInfo == notOverrideObject)
    	   {
    		    // By making overrideMethodInfo null, we make sure
    		    // no registering happens.
    		    overrideMethodInfo = null;
    		    // No registration follows; registerOverrides returns as soon as it sees
    		    // alreadyDone.
    		    alreadyDone = true;
    		   return false;    
    	   }
    	   else
    	   {
    		   // Now overrideMethodInfo will be non-null.
    		   overrideMethodInfo = classInfo.methods;
    		   alreadyDone = true;
    		   return true;
    	   }
       }
       else
       {
           // The first time a class is seen, its methods are scanned. The cache entry is written
           // before any .NET call.
           classInfo = new OverrideInfo();
           // This is the list of methods that have overrides.
           classInfo.methods = overrideMethodInfo = getOverriddenMethods(callingRoutineClass);
           // This tells us that we haven't yet registered the methods
           // for this class.
           alreadyDone = false;
           // We didn't find any overridden methods, so just enter 
           // a marker object that represents this condition and return false.
           if (classInfo.methods.size() == 0)
           {
               // The shared marker is stored instead of an empty list.
               overrideClasses.put(callingRoutineClass, notOverrideObject);
               return false;
           }
           // Otherwise, we found that there are methods, and hence
           // the class will have overrides.
           else
           {
               // The cached list is the same one registerOverrides walks next.
               overrideClasses.put(callingRoutineClass, classInfo);
               return true;
           }
       }
   }


   /**
    * This method is called to return the list of methods that override
    * a base definition, for the specified class.  It only returns
    * non-static, non-private, and non-abstract methods whose
    * base definition is in a superclass.
    * @param callingRoutineClass The class whose overriding
    * methods are to be retrieved.
    */
   private static List<Method> getOverriddenMethods(Class callingRoutineClass)
   {
       // Allocate the array list.
       List<Method> methodList = new ArrayList<Method>();
       // Find out what methods are declared, and check them out.
       Method [] methodArray = callingRoutineClass.getDeclaredMethods();
       // getDeclaredMethods returns only the methods declared on this class, not inherited ones. A
       // method counts only if some superclass below DotNetObjectBase declares the same name and
       // parameter types.
       for (int i = 0; i < methodArray.length; i++)
       {
           Method method = methodArray[i];
           int methodModifiers = method.getModifiers();
           // Make sure it at least overrides the base class definition.
           if ((!Modifier.isPrivate(methodModifiers)) && // Not private
               (!Modifier.isAbstract(methodModifiers)) && // Not abstract 
               (!Modifier.isStatic(methodModifiers)) && // Not static
               (getBaseDefinitionClass(method) != callingRoutineClass)) // Isn't just a base definition override
               methodList.add(method); // Remember it
       }
       // Return what we found
       return methodList;
   }
   
   
    /**
     * This method finds the highest class below DotNetObjectBase
     * that declares a method with the same signature, if the method
     * is non-private and non-static.
     * @param method The method to be checked.
     * @return Class The class of the base definition, or the declaring
     * class of the method if there is none.
     */
    private static Class getBaseDefinitionClass(Method method)
    {
        // This is the class of the method.
        Class classThatMayOverride = method.getDeclaringClass();
        // This is the base class definition of the method.
        Class baseDefinitionClass = classThatMayOverride;
        // Start at the superclass.
        Class scanClass = classThatMayOverride.getSuperclass();
        // Scan all superclasses below DotNetObjectBase.
        while (scanClass != DotNetObjectBase.class)
        {
            // Check all the methods in this scan class, and look
            // for base definition classes.
            Method [] methodArray = scanClass.getDeclaredMethods();
            // The scan keeps going after a match, so the result is the highest declaring class.
            // For example, with C extends B extends A extends DotNetObjectBase and m() declared in
            // A, B and C, C's m() gives A. If nothing matches, the declaring class is returned.
            // DotNetObjectBase's own methods are never examined.
            int count = methodArray.length;
            for (int i = 0; i < count; i++)
            {
                int methodModifiers = methodArray[i].getModifiers();
                // We only consider the method if non-private and 
                // instance (non-static).  
                if ((!Modifier.isPrivate(methodModifiers)) &&
                    (!Modifier.isStatic(methodModifiers)) &&
                    signatureEquals(method, methodArray[i]))
                {
                    // We've found the highest definition so far.
                    baseDefinitionClass = scanClass;
                    // Go to the next level.
                    break;
                }
            }
            // Go up to the next level.
            scanClass = scanClass.getSuperclass();
        }
        // Here the declaring class means no base definition was found.
        return baseDefinitionClass;
    }
    
    /**
     * This method returns true if the specified methods
     * have the same name and parameter types.
     * @param method The first method to check.
     * @param nextMethod The second method to check.
     */
    private static boolean signatureEquals(Method method, Method nextMethod)
    {
        // First check the names
        if (!method.getName().equals(nextMethod.getName()))
            return false;
        // Get the parameter lists
        Class [] parameterTypes = method.getParameterTypes();
        // Return types are not compared, so a covariant return still counts as the same signature.
        // Parameter types must be the identical Class objects.
        Class [] testParameterTypes = nextMethod.getParameterTypes();
        // If we don't have the same number of parameters, we're definitely not
        // the same
        if (parameterTypes.length != testParameterTypes.length)
            return false;
        // Now check each parameter type, making sure it's the same for both methods
        for (int index = 0; index < parameterTypes.length; index++)
        {
            if (parameterTypes[index].equals(testParameterTypes[index]) == false)
                return false;
        }
        // If it's made it this far, we have absolute equality.
        return true;
    }


    /**
     * Registers an override method with the .NET side.
     * @param className The name of override class,
     * minus the _javaOverrides that will be added.
     * @param methodName The name of method.
     * @param parameterClassNames The class names (derived
     * from Class.getName()) of the parameters.
     * @param returnClassName The return class name.
     * @param isPublic True if the method is public.
     */
    public static void registerOverride(String className, String methodName, 
               String [] parameterClassNames, String returnClassName, boolean isPublic)
	 
	{
        // The positions match the argument order below. The parameter names go as System.String[],
        // and isPublic is boxed for System.Boolean.
        String [] types = new String [] {"System.String", "System.String",
        		"System.String[]", "System.String", "System.Boolean"};
        Object[] params = convertArgsFromJava (types, 
        		new Object[] {className, methodName, parameterClassNames, returnClassName, new Boolean(isPublic)});
        // Sent to the current server for this thread (thread-local or global), so overrides go to
        // whichever server is current when the class initializer runs.
        try
        {
           getCurrentDotNetSideProxy().voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "registerOverride", types, params);
        }
        catch (Throwable e)
        {
            if (e instanceof com.jalvivik.jnbcore.JNBException)
            {
                ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
            }
            else
            {
            	if (e instanceof Error)
            		throw ((Error) e);
            	else
            		throw ((RuntimeException) e);
            }
        }
	 }
    
   /**
    * Opens the override definitions for a class on the .NET side.
    * @param className The override class.
    * @param baseClassName The proxy class it inherits from.
    */
   public static void openOverrides(String className, String baseClassName)
   {
        String [] types = new String [] {"System.String", "System.String"};
        Object[] params = convertArgsFromJava (types, new Object[] {className, baseClassName});
        try
        {
           getCurrentDotNetSideProxy().voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "openOverrides", types, params);
        }
        catch (Throwable e)
        {
            if (e instanceof com.jalvivik.jnbcore.JNBException)
            {
                ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
            }
            else
            {
            	if (e instanceof Error)
            		throw ((Error) e);
            	else
            		throw ((RuntimeException) e);
            }
        }
   }
   
   /**
    * This closes the overrides definitions for a class.
    * @param className The override class.
    */
   public static void closeOverrides(String className)
   {
       // Only the class name is sent; it must match the one given to openOverrides.
       String [] types = new String [] {"System.String"};
	    Object[] params = convertArgsFromJava (types, new Object[] {className});
       try
       {
           getCurrentDotNetSideProxy().voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "closeOverrides", types, params);
       }
       catch (Throwable e)
       {
           if (e instanceof com.jalvivik.jnbcore.JNBException)
           {
               ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
           }
           else
           {
           	if (e instanceof Error)
           		throw ((Error) e);
           	else
           		throw ((RuntimeException) e);
           }
       }
   }
    
    /**
     * This is used to remember which objects have registered overrides.
     * @param obj The object to be registered.
     */
    protected static void registerOverrideObject(Object obj)
    {
        // Locking on the set itself makes the contains-then-add step atomic. A second registration
        // of the same instance changes nothing.
        synchronized(registeredOverrideObjects)
        {
            // Wrap it so that it is looked up by identity.
            HashSetWrapper hashSetWrapper = new HashSetWrapper(obj); 
            // If the object is already registered, we ignore it.
            if (registeredOverrideObjects.contains(hashSetWrapper))
            {
                return;
            }
            else
            {   // Add it to the table.
                registeredOverrideObjects.add(hashSetWrapper);
            }
        }
    }
    /**
     * This removes an object from the table.
     * @param obj The object to be unregistered.
     */
    public static void unregisterOverrideObject(Object obj) 
    { 
        synchronized(registeredOverrideObjects)
        {
            // A new wrapper equals the stored one whenever it wraps the same instance, so removal
            // works without keeping the original wrapper. Removing an unregistered object does
            // nothing.
            // Remove it from the set.
            registeredOverrideObjects.remove(new HashSetWrapper(obj));
        }
    }
    /**
     * This class wraps an object that is in a hash set so
     * that equals() is implemented by testing for reference
     * identity (that is, = = ), and hashCode() uses the
     * identity hash code.
     */
    private static class HashSetWrapper 
    {
        // The object being wrapped.
        private Object wrappedObject = null;
        /**
         * Constructor.
         * @param wrappedObject The object to be wrapped.
         */
        public HashSetWrapper(Object wrappedObject)
        {
            super();
            // Two wrappers match only if they wrap the same instance, even when the wrapped
            // objects' own equals says two instances are equal.
            this.wrappedObject = wrappedObject;
        }
        /**
         * Checks the two objects to see if they're == equals.
         * @param obj The object to be tested for equality.
         * @return True if the object is a HashSetWrapper and it has the same
         * inner object as the wrappedObject.
         */
        @Override
        public boolean equals(Object obj)
        {
            // Never equal to null
            if (obj == null)
                return false;
            // Likewise, make sure it's the right instance
            if (!(obj instanceof HashSetWrapper))
                return false;
            // Compare the wrapped objects, not the wrappers themselves.
            return (wrappedObject == ((HashSetWrapper) obj).wrappedObject);
        }
        /**
        * This uses System.identityHashCode() of the wrapped object.
        */
        @Override
        public int hashCode()
        {
            // The identity hash is consistent with the == test in equals. A null wrapped object
            // hashes to 0.
            return System.identityHashCode(wrappedObject);
        }
    }
    /**
     * The following class is used by the override processing logic
     * to retain the list of methods that are overridden.
     */
    private static class OverrideInfo
    {
        // The list of methods that have overrides.
        public List<Method> methods = null;
    }

}
