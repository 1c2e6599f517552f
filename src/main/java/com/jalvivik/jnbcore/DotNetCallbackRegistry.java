package com.jalvivik.jnbcore;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stores, on the Java side, the callback objects (Java objects that implement
 * delegates) under their callback ids, and starts a listener thread for each
 * registered callback that executes callback requests arising from the .NET side.
 */
class DotNetCallbackRegistry {
    /**
     * The three tables are updated together under the lock on registry. reverseRegistry is keyed
     * by a RefEqWrapper of each callback.
     */
    private Hashtable registry = new java.util.Hashtable();
    private java.util.Map reverseRegistry = Collections.synchronizedMap(new HashMap());
    private Hashtable listenerRegistry = new java.util.Hashtable();
    private static DotNetCallbackRegistry instance = new DotNetCallbackRegistry();

    private DotNetCallbackRegistry() {
    }

    static DotNetCallbackRegistry getInstance() {
        return instance;
    }

    long registerCallback(Object cb) {
        Long theID;
        long id;
        AbstractDotNetCallbackListener newCallbackListener;
        synchronized (registry) {
            // Registering an object that is already registered returns its existing id and starts
            // no second listener.
            theID = (Long) reverseRegistry.get(new RefEqWrapper(cb));
            if (theID != null)
                return theID.longValue();

            id = DotNetCallbackIDGenerator.getNewID();
            theID = new Long(id);
            // before creating our listener, make sure there are entries in the registry
            // a new listener may no sooner start listening for a request than
            // there is information to carry out the request
            registry.put(theID, cb);
            reverseRegistry.put(new RefEqWrapper(cb), theID);

        // The listener is created, started and entered under the lock, so a release sees all
        // three entries. Its entries are already in place, so a request that arrives at once can
        // be served.
        if (cb instanceof AsyncCallback)
            newCallbackListener = new AsyncDotNetCallbackListener(id, cb);
        else
            newCallbackListener = new DotNetCallbackListener(id, cb);
        newCallbackListener.setName("JNB_DotNetCallbackThread");
        // Daemon threads, so idle listeners do not keep the JVM running.
        newCallbackListener.setDaemon(true);
        newCallbackListener.start();
        listenerRegistry.put(theID, new WeakReference(newCallbackListener));
        }

        return id;
    }

    /**
     * @return The callback object registered under the id, or null.
     */
    Object getCallback(long id) {
        return registry.get(Long.valueOf(id));
    }

    void releaseCallback(DelegateMarker cb) {
        Object theID;
        synchronized (registry) {
            RefEqWrapper theCallback = new RefEqWrapper(cb);
            theID = reverseRegistry.get(theCallback);
            if (theID == null)
                return;

            AbstractDotNetCallbackListener l = (AbstractDotNetCallbackListener) ((WeakReference) listenerRegistry.get(theID)).get();
            // terminate() only sets a flag. The listener stops on its next loop pass, after its
            // current wait returns.
            l.terminate();

            reverseRegistry.remove(theCallback);
            registry.remove(theID);
            listenerRegistry.remove(theID);
        }
    }

}
