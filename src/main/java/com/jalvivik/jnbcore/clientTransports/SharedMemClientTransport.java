/*
 * Sends serialized requests to the .NET side through native calls into a loaded entry library
 * instead of over a socket. A static initializer runs once, when the class is loaded: it picks the
 * library path, loads it with System.load, starts the .NET runtime through one of eight native
 * init overloads, and passes the assembly list plus the JVM, provider and host identifiers to
 * native code. Each sendRequest then hands the request bytes to dotNetCall and keeps the returned
 * bytes for the next getResponse.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.BitnessDetector;
import com.jalvivik.jnbcore.DotNetSideException;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.NotImplementedException;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.Utilities;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 
 * The SharedMemClientTransport is a client transport which writes to shared
 * memory instead of a socket.
 * 
 */
@SuppressWarnings("all")
public class SharedMemClientTransport
        extends AbstractClientTransport
        implements PropertiesConstants, MessageKeys {

    // The JavaSideProperties instance
    private JavaSideProperties props;

    // Hold the response from the .NET side
    private ByteArrayInputStream response = null;

    static {
        // These all stay null when .NET is the master process, so that path always calls the
        // no-argument dotNetInit and passes an empty assembly list.
        String entryPoint = null;
        String appConfig = null;
        String appBase = null;
        String[] assemblies = null;
        String threadingModelProp = null;
        // Nonzero means MTA, and the overloads without an mta argument are the ones used for it;
        // the value drops to 0 only when the apartmentThreadingModel property reads STA in any
        // letter case.
        int mtaBoolean = 1; // assume MTA
        if (SharedMemRequestHandler.dotNetIsMaster) {
            entryPoint = SharedMemRequestHandler.javaEntry;
        } else {
            try {
                JavaSideProperties props = JavaSideProperties.getInstance();
                // If this property names a directory, resolveEntry expands it to the DLL that
                // matches the JVM's bitness.
                entryPoint = resolveEntry(props.getProperty("dotNetSide.javaEntry"));
                appConfig = props.getProperty("dotNetSide.appConfig");
                appBase = props.getProperty("dotNetSide.appBase");
                assemblies = props.getAssemblyList();

                threadingModelProp = props.getProperty("dotNetSide.apartmentThreadingModel");
                if ((threadingModelProp != null) && threadingModelProp.equalsIgnoreCase("STA")) {
                    mtaBoolean = 0;
                }
            } catch (JavaSidePropertiesException jspe) {
                // A properties failure becomes an unchecked DotNetSideException, which, because it
                // is thrown during static initialization, reaches the first user of the class as
                // an initialization error.
                throw new DotNetSideException(Messages.getString("SHAREDMEMCLIENTTRANSPORT_STATIC_1"));
            }
        }

        // The entryPoint must be loaded so that we can use the functions provided
        System.load(entryPoint);

        // The nested branches cover every combination of appConfig and appBase being present or
        // null; for example, appConfig set, appBase null and STA selected leads to
        // dotNetInit(appConfig, 0).
        int result;
        if (appConfig != null) {
            if (appBase != null) {
                if (mtaBoolean != 0) {
                    result = dotNetInitAppBase(appConfig, appBase);
                } else {
                    result = dotNetInitAppBase(appConfig, appBase, 0);
                }
            } else {
                if (mtaBoolean != 0) {
                    result = dotNetInit(appConfig);
                } else {
                    result = dotNetInit(appConfig, 0);
                }
            }
            // A native result of -1 is the failure signal and stops class initialization; any
            // other value is accepted.
            if (result == -1) {
                throw new DotNetSideException(Messages.getString("SHAREDMEMCLIENTTRANSPORT_STATIC_2"));
            }
        } else {
            if (appBase != null) {
                if (mtaBoolean != 0) {
                    result = dotNetInitAppBase(appBase);
                } else {
                    result = dotNetInitAppBase(appBase, 0);
                }
            } else {
                if (mtaBoolean != 0) {
                    result = dotNetInit();
                } else {
                    result = dotNetInit(0);
                }
            }
            if (result == -1) {
                throw new DotNetSideException(Messages.getString("SHAREDMEMCLIENTTRANSPORT_STATIC_2"));
            }
        }

        int jvmNumber = Utilities.getJvmNumber();
        int providerNumber = Utilities.getProviderNumber();
        String hostName = Utilities.getHostName();

        // setAssemblies never receives null; when no assembly list is configured, it gets an empty
        // array.
        if (assemblies == null) {
            assemblies = new String[0];
        }
        setAssemblies(assemblies, jvmNumber, providerNumber, hostName);

    } // Static

    /**
     * Returns null and plain file paths unchanged. Only an existing directory is turned into a
     * path to JNBJavaEntry_x86.dll or JNBJavaEntry_x64.dll inside it, chosen by BitnessDetector.
     * For example, a directory named lib on a 64-bit JVM becomes lib joined with
     * JNBJavaEntry_x64.dll using the platform separator.
     */
    public static String resolveEntry(String entry) {
        if (entry == null) {
            return entry;
        }
        File f = new File(entry);
        if (f.exists() && f.isDirectory()) {
            File g = null;
            if (BitnessDetector.is32bit()) {
                g = new File(f, "JNBJavaEntry_x86.dll");
            } else {
                g = new File(f, "JNBJavaEntry_x64.dll");
            }
            return g.getPath();
        } else {
            return entry;
        }
    }

    /**
     * The init overloads are implemented in the entry library, so they can only be called after
     * the System.load in the static block.
     */
    private static native int dotNetInit();

    private static native int dotNetInit(int mta);

    private static native int dotNetInit(String appConfig);

    private static native int dotNetInit(String appConfig, int mta);

    private static native int dotNetInitAppBase(String appBase);

    private static native int dotNetInitAppBase(String appBase, int mta);

    private static native int dotNetInitAppBase(String appConfig, String appBase);

    private static native int dotNetInitAppBase(String appConfig, String appBase, int mta);

    private static native void setAssemblies(String[] assemblies,
                                             int jvmNumber,
                                             int providerNumber,
                                             String hostName);

    // This is what actually makes the call in shared memory
    private static native byte[] dotNetCall(byte[] bytes);

    /**
     * Reports that this transport carries requests without a socket.
     */
    public boolean isSocketBased() {
        return false;
    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public SharedMemClientTransport() throws JavaSidePropertiesException {
    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public void sendRequest(ByteArrayOutputStream request,
                            String channelIdString) throws ClientTransportException {
        // The native call returns the whole response synchronously, so the request and its
        // response are handled in one step here, and getResponse only hands back the stored
        // stream.
        byte[] responseAsByteArray = dotNetCall(request.toByteArray());
        // A null return is how the native side reports a failure that produced no serialized
        // exception.
        if (responseAsByteArray == null) {
            throw new ClientTransportException("The .NET side failed without throwing an exception back to the Java side. For more information, please launch the Event Viewer, open the Application log, and look for an event labeled 'JalviVikPro'.");
        }
        response = new ByteArrayInputStream(responseAsByteArray);
    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public ByteArrayInputStream getResponse() throws ClientTransportException {
        // Returns the stream stored by the most recent sendRequest on this instance, or null if
        // nothing has been sent yet.
        return response;
    }

    /**
     * The shared-memory path has no compression to switch off, so this call fails with an
     * unchecked exception.
     */
    public void dontCompress() {
        throw new NotImplementedException();
    }

}
