/*
 * Serves as the invocation handler of callback proxies: Object methods are answered locally, and
 * any other call is handed to a CallbackDispatcher, blocking until its result arrives. A call
 * waits until registerCallbackDispatcher has supplied a dispatcher, reserves a slot in the
 * dispatcher's result pool, queues a CallbackInfo holding the method name, parameter type names,
 * arguments and slot id, then polls the slot until a result is assigned. It then frees the slot
 * and rethrows the stored exception or returns the stored value.
 */
package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A SyncCallbackInvocationHandler passes each call to the registered
 * CallbackDispatcher and blocks the calling thread until the result
 * is available.
 */
                                                                                
public class SyncCallbackInvocationHandler implements CallbackInvocationHandler, Serializable {
    private CallbackDispatcher theDispatcher = null;

    /**
     * An empty array serves as the lock because arrays are serializable, which keeps this
     * Serializable class serializable where a plain Object field would not.
     */
    private Object callbackDispatcherLock = new Object[0];
                                                                                
    public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {

        Class declaringClass = method.getDeclaringClass();
           
        // methods of Object are handled locally
        if (declaringClass == Object.class) {
            String methodName = method.getName();
            if (methodName.equals("hashCode")) {
                // Proxies sharing this handler therefore report the same hash code.
                return new Integer(this.hashCode());
            } else if (methodName.equals("equals")) {
                Object other = args[0];

                // handle some special cases and then compare the invocation handlers
                if (other == null) {
                    return new Boolean(false);
                } else if (proxy.getClass() != other.getClass()) {
                    return new Boolean(false);
                }

                InvocationHandler handler = Proxy.getInvocationHandler(other);
                return new Boolean(this.equals(handler));

            } else {
                // Every other Object method reaching the handler, such as toString, returns the
                // handler's string.
                return this.toString();
            }
        }
                                                                                
        synchronized (callbackDispatcherLock) {
            // Polls every 5 ms, so the caller waits with no timeout until a dispatcher is
            // registered; an interrupt ends the wait with InterruptedException.
            while (theDispatcher == null) {
                callbackDispatcherLock.wait(5);
            }
        }
                                                                                
        // The slot is reserved before the call is queued, so the result already has a place to
        // land when the dispatcher answers.
        Long objID = theDispatcher.getCallbackResultPool().addToPool();
                                                                                
        CallbackInfo cbInfo = new CallbackInfo(method.getName(),
                                               makeSignature(method.getParameterTypes()),
                                               args,
                                               objID.longValue());
                                                                                
        theDispatcher.addToCallbackQueue(cbInfo);
                                                                                
        CallbackResultPool.ObjectWrapper theWrapper = theDispatcher.getCallbackResultPool().getFromPool(objID);
        synchronized (theWrapper) {
            while (true) {
                if (theWrapper.resultAssigned) {
                    break;
                }
                try {
                    // An interrupt is ignored here and the poll continues, so the caller waits
                    // until resultAssigned is set.
                    theWrapper.wait(5);
                } catch (InterruptedException e) { }
            }
        }
        // The slot is freed only after the wait; the fields are then read through the local
        // theWrapper reference.
        theDispatcher.getCallbackResultPool().removeFromPool(objID);
                                                                                
        Throwable e = theWrapper.theException;
        if (e != null) {
            throw e;
        }

        return theWrapper.theObject;
    }
                                                                                
                                                                                
    public void registerCallbackDispatcher(CallbackDispatcher d) {
        synchronized(callbackDispatcherLock) {
            this.theDispatcher = d;
            // notify wakes one waiting thread; any other waiters see the dispatcher at their next
            // 5 ms timeout.
            callbackDispatcherLock.notify();
        }
    }

                                                                                
                                                                                
    private String[] makeSignature(Class[] classes) {
        String[] names = new String[classes.length];
        for (int i = 0; i < names.length; i++) {
            // Class.getName gives names such as "int", "java.lang.String" or "[I" for an int
            // array.
            names[i] = classes[i].getName();
        }
        return names;
    }
}
