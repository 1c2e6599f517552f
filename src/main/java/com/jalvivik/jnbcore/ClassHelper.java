package com.jalvivik.jnbcore;

/**
 * Abstract with a private constructor, so it can be neither instantiated nor subclassed.
 */
public abstract class ClassHelper {

    private ClassHelper() {
        // not allowed to instantiate
    }
	/**
	 * Loads a class with Class.forName(), falling back to the current thread's
	 * context class loader if that fails.
	 * @param className the fully qualified class name
	 * @throws NoClassDefFoundError
	 * @throws ClassNotFoundException
	 * @return the loaded class
	 */
	public static Class forName(String className) throws java.lang.ClassNotFoundException {
	    try {
	        return Class.forName(className);
	    }
	    catch (java.lang.ClassNotFoundException e) {
		    // The retry uses the thread's context loader and still initializes the class. Without
		    // a context loader the original error is rethrown.
		    ClassLoader contextClassLoader = null;
	        contextClassLoader = Thread.currentThread().getContextClassLoader();
		    if (contextClassLoader == null)
		    	throw e;
	    	return Class.forName(className, true, contextClassLoader);
	    }
	    catch (java.lang.NoClassDefFoundError e) {
		    ClassLoader contextClassLoader = null;
	        contextClassLoader = Thread.currentThread().getContextClassLoader();
		    if (contextClassLoader == null)
		    	throw e;
	    	return Class.forName(className, true, contextClassLoader);
	    }
	}
}
