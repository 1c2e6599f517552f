package com.jalvivik.jnbcore;

/**
 * Host for static method to report if target was 1.1.
 */


public class TargetReporter extends DotNetObjectBase { 
    private final String dotNetType = "com.jalvivik.jnbcore.TargetReporter";

    // dormant constructors
    protected TargetReporter(InternalConstructorMarker icm, final String dotNetTypeName) {
        super(icm, dotNetTypeName);
    }

    protected TargetReporter(InternalConstructorMarker icm, final String dotNetTypeName, final long objID) {
        super(icm, dotNetTypeName, objID);
    }




    private TargetReporter() {
        // create a signature and pass it up
        super(marker, "com.jalvivik.jnbcore.TargetReporter");
    }



    
    /**
     * Static call to the .NET side with an empty argument list.
     */
    public static boolean is1_1() {
        // create the argument list
        String[] argTypes = new String[0];
        Object[] argObjects = new Object[0];
        argObjects = convertArgsFromJava(argTypes, argObjects);

        // invoke the method
        try {
            return getCurrentDotNetSideProxy().booleanStaticCall("com.jalvivik.jnbcore.TargetReporter", 
                                                                 "is1_1", 
                                                                 argTypes, 
                                                                 argObjects);
        
        } catch (Throwable t) { 
            // if it's a JalviVikPro exception then go for it...
            if (t instanceof JNBException) { 
                // throwException is expected to throw. The return only satisfies the compiler.
                ExceptionFactory.throwException((JNBException) t, objMap);
                // we never actually get to return
                return false;
            } else if (t instanceof Error) { 
                // Errors and runtime exceptions are rethrown unchanged.
                throw (Error) t;
            } else {
                throw (RuntimeException) t;
            }
        } 
    }

}
