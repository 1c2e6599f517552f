/*
 * Java-side proxy for a .NET object of type CalmeVik.JNBWrapper. The public constructor converts
 * its argument, has the .NET side construct the object, and registers the returned result on this
 * instance. Each proxy method then forwards a virtual call by method name through
 * myDotNetSideProxy, using theObjID with parallel arrays of .NET type names and boxed arguments.
 * wpfResize only delegates to setEmbeddedSize. Every call site handles failures the same way: a
 * JNBException goes to ExceptionFactory together with objMap, and any other Throwable is rethrown
 * as an Error or a RuntimeException.
 */
package CalmeVik;

/***********************************************************
* This is the wrapper for CalmeVik.JNBWrapper
************************************************************/

public class JNBWrapper extends com.jalvivik.jnbcore.DotNetObjectBase
{

        /**
         * Holds the same .NET type name that the public constructor passes to super and to
         * construct.
         */
        private final String dotNetType = "CalmeVik.JNBWrapper"; 

        /***********************************************************
         * Constructor
         * @param internalConstructorMarker The internal constructor marker.
         * @param theID The ID assigned to the .NET-side object.
         ************************************************************/
        protected JNBWrapper(com.jalvivik.jnbcore.InternalConstructorMarker internalConstructorMarker,
            java.lang.String theID)
        {
            // Takes the marker and the ID assigned to the .NET-side object, and builds no new .NET
            // object.
            super(internalConstructorMarker, theID);
        }

        /***********************************************************
         * Constructor
         * @param internalConstructorMarker The internal constructor marker.
         * @param theID The ID assigned to the .NET-side object.
         * @param objID The object ID.
         ************************************************************/
        protected JNBWrapper(com.jalvivik.jnbcore.InternalConstructorMarker internalConstructorMarker,
            java.lang.String theID, long objID)
        {
            // Like the two-argument form, but it also passes the object ID on to the base class.
            super(internalConstructorMarker, theID, objID);
        }
		
		// Constructors
        /***********************************************************
         * Constructor, which calls the corresponding .NET-side constructor
         * and registers the new object.
         * @param p0 The constructor argument.
         ************************************************************/
        public JNBWrapper(Object p0)
        {
                // The base is set up with the type name first, and the .NET object is bound only
                // at the later register call. If construction fails, the instance is never
                // registered.
                super(marker, "CalmeVik.JNBWrapper");
                // Convert the Java arguments to their .NET-side form.
                Object [] args = convertArgsFromJava (new String [] {"System.Object"}, new Object[]{p0});
                // If the cause is not a JNBException, it is rethrown unchanged, so the caller sees
                // the original Error or runtime exception.
                try
                {
                    // The type-name array and args must match by position. Here both have length
                    // 1, with "System.Object" describing p0.
                    register(myDotNetSideProxy.construct("CalmeVik.JNBWrapper", new java.lang.String [] {"System.Object"}, args));
                }
                catch (Throwable e)
                {
                    if (e instanceof com.jalvivik.jnbcore.JNBException)
                    {
                        // Converts the bridge failure into a Java exception, with objMap passed
                        // along for the lookup.
                        com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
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
        

		// Proxy methods
        /***********************************************************
         * Corresponding .NET wrapper method.
         * @param n The System.Int64 argument.
         ************************************************************/
        public void doForm(long n)
        {
                try
                {
                    com.jalvivik.jnbcore.IDotNetSideProxy proxy = myDotNetSideProxy;
                    // "System.Int64" matches the 64-bit Java long. For example, n = 5 is sent
                    // boxed as a Long of value 5, paired with that single type name.
                    proxy.voidVirtualCall(theObjID, "doForm", new String [] {"System.Int64"}, new Object[]{new Long(n)});
                }
                catch (Throwable e)
                {
                    if (e instanceof com.jalvivik.jnbcore.JNBException)
                    {
                        // Same conversion as in the constructor.
                        com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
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
        

        /***********************************************************
         * Resizes the embedded content; same as setEmbeddedSize.
         * @param w The width.
         * @param h The height.
         ************************************************************/
        public void wpfResize(double w, double h)
        {
            // Passes w and h through unchanged. For example, wpfResize(800, 600) becomes
            // setEmbeddedSize(800.0, 600.0).
            setEmbeddedSize(w, h);
        }
        

		// Proxy methods
        /***********************************************************
         * Corresponding .NET wrapper method.
         * @param w The width.
         * @param h The height.
         ************************************************************/
        public void setEmbeddedSize(double w, double h)
        {
                try
                {
                    com.jalvivik.jnbcore.IDotNetSideProxy proxy = myDotNetSideProxy;
                    // The order matters: w is matched with the first "System.Double" and h with
                    // the second.
                    proxy.voidVirtualCall(theObjID, "setEmbeddedSize", new String [] {"System.Double", "System.Double"}, new Object[]{new Double(w), new Double(h)});
                }
                catch (Throwable e)
                {
                    if (e instanceof com.jalvivik.jnbcore.JNBException)
                    {
                        // Same conversion as in the constructor.
                        com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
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
        

		// Proxy methods
		public void undoForm()
		{
				try
				{
					com.jalvivik.jnbcore.IDotNetSideProxy proxy = myDotNetSideProxy;
					// A call with no arguments still sends two empty arrays, not null.
					proxy.voidVirtualCall(theObjID, "undoForm", new String [] {}, new Object[]{});
				}
				catch (Throwable e)
				{
					if (e instanceof com.jalvivik.jnbcore.JNBException)
					{
						// Same conversion as in the constructor.
						com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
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
        

		// Proxy methods
		public void releaseThreads()
		{
				try
				{
					com.jalvivik.jnbcore.IDotNetSideProxy proxy = myDotNetSideProxy;
					// Like undoForm, this is a no-argument void call on the same object ID. Its
					// only effect is whatever the .NET method "releaseThreads" does.
					proxy.voidVirtualCall(theObjID, "releaseThreads", new String [] {}, new Object[]{});
				}
				catch (Throwable e)
				{
					if (e instanceof com.jalvivik.jnbcore.JNBException)
					{
						// Same conversion as in the constructor.
						com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) e, objMap);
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
        

}
