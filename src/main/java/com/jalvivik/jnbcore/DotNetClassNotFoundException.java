package com.jalvivik.jnbcore;

/**
 * <p/>
 * The exception that is generated on the .NET side when a .NET class is
 * requested from Java by Java name and the corresponding .NET assembly has
 * not (yet) been loaded.
 *
 */

public class DotNetClassNotFoundException
        extends com.jalvivik.jnbcore.DotNetObjectBase {
    /**
     * Used by toString and by the fallback output of printStackTrace.
     */
    private final String dotNetType =
            "com.jalvivik.jnbcore.DotNetClassNotFoundException";

    /**
     * Internal use only
     */
    protected DotNetClassNotFoundException(InternalConstructorMarker m, String dotNetTypeName) {
        super(m, dotNetTypeName);
    }

    /**
     * Internal use only
     */
    protected DotNetClassNotFoundException(InternalConstructorMarker m, String dotNetTypeName, long objID) {
        super(m, dotNetTypeName, objID);
    }


    @Override
    public java.lang.String getMessage() {
        // method signature
        String methodSig[] = {};
        Object theArgs[] = {};
        Object result;
        theArgs = convertArgsFromJava(methodSig, theArgs);

        try {
            // The message is fetched from the .NET object on every call and is not cached.
            result = myDotNetSideProxy.getObjectInstanceProperty(
                    theObjID,
                    "Message",
                    "System.String",
                    methodSig,
                    theArgs);
        } catch (Throwable e) {
            // if we have a JNBException, we can unpack it,
            // reconstitute the .NET exception, and throw it.
            if (e instanceof JNBException) {
                com.jalvivik.jnbcore.ExceptionFactory.throwException(
                        (com.jalvivik.jnbcore.JNBException) e,
                        objMap);
                // Reached only if throwException returns without throwing.
                return null;
            } else if (e instanceof Error)
                throw (Error) e;
            else
                throw (RuntimeException) e;
        }
        return (String) result;
    }

    @Override
    public void printStackTrace() {
        // method signature
        String methodSig[] = {};
        Object theArgs[] = {};
        Object result;
        theArgs = convertArgsFromJava(methodSig, theArgs);

        try {
            result = myDotNetSideProxy.getObjectInstanceProperty(
                    theObjID,
                    "StackTrace",
                    "System.String",
                    methodSig,
                    theArgs);
            // The trace is printed to System.out, not System.err.
            result = convertObjToJava(result, "Ljava.lang.String;");
            System.out.println((String) result);
        } catch (Throwable e) {
            // if we have a JNBException, we can unpack it,
            // reconstitute the .NET exception, and throw it.
            if (e instanceof JNBException) {
                com.jalvivik.jnbcore.ExceptionFactory.throwException(
                        (com.jalvivik.jnbcore.JNBException) e,
                        objMap);
            } else if (e instanceof java.lang.Error)
                throw (java.lang.Error) e;
            else {
                /* if you've got here, the .NET stack trace could not be
                   retrieved, so we print the exception type, the message
                   and the error we got instead. */
                System.out.println("Could not print the .NET-side stack trace:");
                System.out.println("Exception type: " + dotNetType);
                // getMessage makes another .NET call while this fallback is running, and that call
                // may itself throw.
                System.out.println("Message: " + getMessage());
                System.out.println("When attempting to print .NET-side stack trace, got the following error:");
                e.printStackTrace();
            }
        }
    }

    @Override
    public java.lang.String toString() {
        // Builds the string through getMessage, so every toString call reaches the .NET side.
        return dotNetType + ": " + getMessage();
    }
}
