package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is the default implementation of the
 * AbstractDotNetCallbackListener, which listens for callback requests coming from .NET
 * and makes calls to Java in response to those requests.  The .NET side
 * issues these types of requests when it encounters a
 * delegate (e.g. Work w = delegate (String s,int index) {...}).
 * <p/>
 * It is used for point-to-point .NET-Java callbacks, where one outstanding
 * delegate connects to one callback object.
 */
public class DotNetCallbackListener extends AbstractDotNetCallbackListener {
    /**
     * The id is shared with the .NET side and picks the dispatcher; theCallback is the object that
     * all reflective calls target.
     */
    private long callbackID;
    private Object theCallback;

    /**
     * Construct a DotNetCallbackListener for a given callback id by using its
     * associated callback instance.
     *
     * @param callbackID  The id that is meaningful on both sides and identifies
     *                    the callback
     * @param theCallback A direct reference to the callback that DotNetCallbackListener
     *                    should use to access fields and methods
     */
    public DotNetCallbackListener(long callbackID, Object theCallback) {
        this.callbackID = callbackID;
        this.theCallback = theCallback;
    }

    /**
     * Set by terminate() and read only at the top of the loop. A listener blocked in
     * waitForCallback sees it only after that call returns, with either a request or null.
     */
    private volatile boolean m_terminate = false;

    @Override
    public void terminate() {
        m_terminate = true;
    }

    /**
     * Wait for a callback to be initiated on .NET side.  If a callback occurs,
     * parse the callback object, issue the method invocation and pass the results
     * of the method invocation back to .NET.  If an exception occurs while invoking
     * the target method, get the exception and pass it back to .NET
     */
    @Override
    public void run() {
        DotNetCallbackDispatcher waitingInstance = null;
        try {
            waitingInstance = new DotNetCallbackDispatcher(callbackID);
            java.lang.Object returnedJavaResult;

            while (true) {

                if (m_terminate) {
                    // Shutdown order: kill the callback first, pause 500 ms, then dispose the
                    // dispatcher and leave the loop. An interrupted pause still goes on to
                    // dispose.
                    waitingInstance.killCallback();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException intEx) {
                    }
                    waitingInstance.dotNetDispose();
                    waitingInstance = null;
                    break;
                }

                // A null result means no request arrived. Looping back lets the terminate flag be
                // rechecked.
                DotNetCallbackInfo theCallbackInfo = waitingInstance.waitForCallback();
                if (theCallbackInfo == null) {
                    continue;
                }
                // Cleared so that a result from an earlier request can never be sent as the reply
                // to this one.
                returnedJavaResult = null;

                // Make the callback previously set up in the .NET side
                try {
                    returnedJavaResult = invoke(theCallbackInfo);
                } catch (InvocationTargetException theEx) {
                    // The reflection wrapper is unwrapped so .NET receives the exception the
                    // callback itself threw. Each failure path uses continue, so every request
                    // gets exactly one end call.
                    Throwable innerEx = theEx.getTargetException();
                    waitingInstance.endCallbackException(theCallbackInfo.getResultContext(), innerEx);
                    continue;
                } catch (IllegalAccessException accessEx) {
                    waitingInstance.endCallbackException(theCallbackInfo.getResultContext(), accessEx);
                    continue;
                } catch (NoSuchMethodException noSuchMethodEx) {
                    waitingInstance.endCallbackException(theCallbackInfo.getResultContext(), noSuchMethodEx);
                    continue;
                } catch (RuntimeException argumentEx) {
                    // Arguments that do not fit the method's parameter types.
                    waitingInstance.endCallbackException(theCallbackInfo.getResultContext(), argumentEx);
                    continue;
                }

                // Return the Java-side method invocation results, if any, to the .NET side
                if (returnedJavaResult != null) {
                    // Dispatch is by runtime class name. .NET boxed values are unboxed so the
                    // primitive endCallback overload is chosen. Strings go as String and anything
                    // else as an object.
                    String callbackClassName = returnedJavaResult.getClass().getName();
                    if (callbackClassName.equals("System.BoxedInt")) {
                        Integer int_ = (Integer) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), int_.intValue());
                    } else if (callbackClassName.equals("System.BoxedShort")) {
                        Short short_ = (Short) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), short_.shortValue());
                    } else if (callbackClassName.equals("System.BoxedLong")) {
                        Long long_ = (Long) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), long_.longValue());
                    } else if (callbackClassName.equals("System.BoxedFloat")) {
                        Float float_ = (Float) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), float_.floatValue());
                    } else if (callbackClassName.equals("System.BoxedDouble")) {
                        Double double_ = (Double) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), double_.doubleValue());
                    } else if (callbackClassName.equals("System.BoxedChar")) {
                        Character char_ = (Character) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), char_.charValue());
                    } else if (callbackClassName.equals("System.BoxedSByte")) {
                        Byte byte_ = (Byte) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), byte_.byteValue());
                    } else if (callbackClassName.equals("System.BoxedBoolean")) {
                        Boolean boolean_ = (Boolean) BoxedValueFactory.unbox(returnedJavaResult);
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), boolean_.booleanValue());
                    } else if (callbackClassName.equals("java.lang.String")) {
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), (String) returnedJavaResult);
                    } else
                        waitingInstance.endCallback(theCallbackInfo.getResultContext(), returnedJavaResult);
                } else {
                    // A null result, including one from a void method, still ends the callback so
                    // the request gets its reply.
                    waitingInstance.endCallback(theCallbackInfo.getResultContext(), returnedJavaResult);
                }

                returnedJavaResult = null;
            }
        } catch (DotNetCallbackDispatcher.CallbackDisposedException disposeEx) {
            /*
       * we do not do anything here if the previously registered callback
       * has been disposed.
       */
        } catch (JNBInternalException e) {
            // kill the callback and let this listener end
            waitingInstance.killCallback();
        } catch (ThreadDeath e) {
            // kill the dispatcher thread before allowing thread death to decouple
            // the dispatcher from the .NET side as quickly as possible.
            waitingInstance.killCallback();
            // ThreadDeath is rethrown after the kill so the thread actually stops.
            throw (e);
        }
    }

    /**
     * Method for invoking the callback specified in DotNetCallbackInfo
     */
    private Object invoke(DotNetCallbackInfo callbackInfo) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        String methodName = callbackInfo.getMethodName();
        String[] methodSig = callbackInfo.getSignature();
        Object[] theArgs = callbackInfo.getArguments();

        // .NET type names are converted to Java classes so getMethod can match them.
        Class[] sigClasses = DotNetCallbackOverrideListenerHelper.convertSignature(methodSig);

        Class cl = theCallback.getClass();

        Method m = null;
        try {
            // getMethod finds public methods only, including inherited ones, and needs an exact
            // parameter-type match.
            m = cl.getMethod(methodName, sigClasses);
        }
        // If no method matches the name and signature, fall back to the
        // first public method named "Invoke" and use its parameter types.
        catch (NoSuchMethodException nme) {
            // getMethods returns methods in no set order. If several "Invoke" overloads exist, any
            // one of them may be chosen.
            Method[] ms = cl.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals("Invoke")) {
                    m = ms[i];
                    sigClasses = m.getParameterTypes();
                    break;
                }
            }
            if (m == null) // something else is wrong
                throw (nme);
        }

        // When the fallback was taken, sigClasses now holds the parameter types of the chosen
        // Invoke method, so the arguments are converted to fit it.
        theArgs = DotNetCallbackOverrideListenerHelper.unwrapPrimitives(theArgs, sigClasses);

        // Runs after unwrapping and changes theArgs in place. Only parameters typed as one of the
        // wrappable .NET classes are affected.
        DotNetCallbackOverrideListenerHelper.wrapStringsAndArrays(theArgs, sigClasses);
        try {
            // A public method declared in a non-public class, such as an anonymous delegate
            // implementation, would otherwise fail with IllegalAccessException.
            if (!m.isAccessible()) {
                m.setAccessible(true);
            }
            Object o = m.invoke(theCallback, theArgs);
            return DotNetCallbackOverrideListenerHelper.unwrapStringsAndArrays(o, m.getReturnType());
        } catch (IllegalArgumentException illegalArgEx) {
            // Rethrown with the expected parameter types and the received argument classes, to
            // make a mismatch visible. Null arguments are listed as "null".
            String params = illegalArgEx.getMessage() + "\n";
            params += "expected parameters: ";
            Class[] pList = m.getParameterTypes();
            for (int i = 0; i < pList.length; i++) {
                params += " " + pList[i];
            }
            params += "\n received arguments: ";
            for (int i = 0; i < theArgs.length; i++) {
                if (theArgs[i] == null) {
                    params += " null";
                } else {
                    params += " " + theArgs[i].getClass();
                }
            }
            throw (new IllegalArgumentException(params));
        }
    }

}
