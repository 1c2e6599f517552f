package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.InternalException;
import com.jalvivik.jnbcore.JarFileLoadException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 *<P>ClassTree manages the determination of supporting class dependencies.  ClassTree
 * can be used to determine which classes are needed to use a set of classes.
 * At a minimum, the set of classes includes the public fields, methods,
 * superclasses, and interfaces of all specified classes.  ClassTree records
 * the relationships between a set of classes in a class dependency graph,
 * from which a complete list of supporting classes can be produced.
 */
public final class ClassTree implements DebugConstants, MessageKeys {

    // graph of class dependencies
    private ClassDependencyGraph cdg = new ClassDependencyGraph();
    // holds the classes for which we have already created nodes
    private HashSet classesCovered;
    /**
     * Set once the unchecked exception list has been added, so only the first call that adds
     * supporting info loads that list.
     */
    private boolean addedUncheckedExceptions;
    // holds the classes that are missing in classpath
    private Vector missingClasses = new Vector();

    /**
     * Default constructor
     */
    public ClassTree () {
        classesCovered = new HashSet();
        addedUncheckedExceptions = false;
    }

    /**
     * Constructor that accepts a jar file and generates a dependency tree from
     * it.  Included for debugging purposes.
     * @param jarPath The file path to the jar file.
     * @param removeMissing If true, classes that cannot be loaded are recorded
     * as missing instead of causing an exception.
     * @throws Exception
     */
    public ClassTree (String jarPath, boolean removeMissing)
    throws Exception {
        classesCovered = new HashSet();
        addedUncheckedExceptions = false;

        // The jar must be a whole entry of java.class.path, because its classes are loaded by name
        // through the class loader, not read out of the jar file.
        if (!isInClasspath(jarPath)) {
            throw new com.jalvivik.jnbcore.NoClassDefFoundError(jarPath + " " + Messages.getString("CLASSTREE_CONSTRUCTOR_1"));
        }
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jarPath);

        }
        catch (FileNotFoundException fnfe) {
            throw new com.jalvivik.jnbcore.FileNotFoundException(fnfe.getMessage());
        }
        catch (IOException ioe) {
            throw new com.jalvivik.jnbcore.IOException(ioe.getMessage());
        }

        // add the graph for each class in the jar (we do not follow supporting
        // here)
        Enumeration jarClasses = jarFile.entries();
        try {
        while (jarClasses.hasMoreElements()) {
            String filename =
                ( (JarEntry) jarClasses.nextElement()).getName();
            if (filename.startsWith("META-INF")) {
                continue;
            }
            if (filename.endsWith(".class") == false) {
                continue;
            }
            // Entries whose name contains "$$" are never added.
            if (filename.indexOf("$$") != -1) {
                continue;
            }
            // Strips the 6-character ".class" suffix and turns the path into a class name. For
            // example, "com/a/B$C.class" becomes "com.a.B$C", and inner classes keep their '$'.
            String className = filename.substring(0, filename.length() - 6);
            className = className.replace('/', '.');
            try {
                // With false, only the class itself, plus Object and Class, enters the graph.
                // Supporting types are not followed.
                addClass(className, false);
            }
            catch (NoClassDefFoundError ncdfe) {
                // With removeMissing, a class that fails to load is recorded as missing and the
                // scan goes on. Otherwise the error is rethrown and the constructor fails.
                if(removeMissing){
                    addToMissingClasses(className);
                }else{
                throw new com.jalvivik.jnbcore.NoClassDefFoundError(ncdfe.getMessage());
                }
            }
            catch (ClassNotFoundException cnfe) {
                if(removeMissing){
                    addToMissingClasses(className);
                }else{
                throw new com.jalvivik.jnbcore.ClassNotFoundException(cnfe.
                    getMessage());
                }
            }
            catch (com.jalvivik.jnbcore.NoClassDefFoundError ncdfe) {
                if(removeMissing){
                    addToMissingClasses(className);
                }else{
                throw ncdfe;
                }
            }
            catch (com.jalvivik.jnbcore.ClassNotFoundException cnfe) {
                if(removeMissing){
                    addToMissingClasses(className);
                }else{
                throw cnfe;
                }
            }
            catch (IncompatibleClassChangeError icce) {
            }
            catch (VerifyError ve) {
                throw new com.jalvivik.jnbcore.VerifyError(className);
            }
            catch (Throwable e) {
                // Any other failure aborts the whole scan, wrapped as a jar load error.
                throw new JarFileLoadException(e);
            }
        }
        } finally {
            jarFile.close();
        }
    }

    // add a class to the graph (add supporting as well if specified)

    public void addClass(String className, boolean addSupportingInfo) throws
    Exception {
        // Declared (inner) classes are added by default.
        addClass(className, addSupportingInfo, true);
    }

    public void addClass(String className, boolean addSupportingInfo, boolean addInnersInfo) throws
    Exception {
        if (addSupportingInfo == false) {
            // force object to be first class added
            if (!className.equals("java.lang.Object") && !className.equals("java.lang.Class")) {
                addClass("java.lang.Object", addSupportingInfo, addInnersInfo);
                addClass("java.lang.Class", addSupportingInfo, addInnersInfo);
            }
        }
        // The unchecked exception list is loaded only once per tree. Names the class loader cannot
        // find are skipped silently.
        if (addSupportingInfo && !addedUncheckedExceptions) {
            // get all unchecked exceptions to break any cycles that are caused by them.
            String[] list = UncheckedExceptions.exceptionList;
            for (int k = 0; k < list.length; k++) {
                try {
                    addClass(ClassRegistry.getClass(list[k],
                            this.getClass().getClassLoader()),
                            addSupportingInfo, addInnersInfo);
                }
                catch (ClassNotFoundException cnfe) {
                }
            }
            // Set even when some names were missing, so the list is never retried.
            addedUncheckedExceptions = true;
        }
        try {
            // Java loading errors are rethrown as the core package's types. For version and verify
            // errors, only the class name is kept.
            Class c = ClassRegistry.getClass(className,
                    this.getClass().getClassLoader());
            addClass(c, addSupportingInfo, addInnersInfo);
        }
        catch (NoClassDefFoundError ncdfe) {
            throw new com.
                jalvivik.jnbcore.NoClassDefFoundError(ncdfe.getMessage());
        }
        catch (ClassNotFoundException cnfe) {
            throw new com.
                jalvivik.jnbcore.ClassNotFoundException(cnfe.getMessage());
        }
        catch (UnsupportedClassVersionError ucve) {
            throw new com.jalvivik.jnbcore.
                UnsupportedClassVersionError(className);
        }
        catch (VerifyError ve) {
            throw new com.jalvivik.jnbcore.VerifyError(className);
        }
    }

    // add a class to the graph (add supporting as well if specified)
    public void addClass(Class child, boolean addSupportingInfo) throws
        InternalException, com.jalvivik.jnbcore.
        NoClassDefFoundError,
        com.jalvivik.jnbcore.UnsupportedClassVersionError,
        com.jalvivik.jnbcore.IncompatibleClassChangeError {
        addClass(child, addSupportingInfo, true);
    }

    /**
     * A class already in classesCovered is a no-op. This check is what ends recursion through
     * outer, inner and supporting classes.
     */
    public void addClass(Class child, boolean addSupportingInfo, boolean addInnersInfo) throws
        InternalException, com.jalvivik.jnbcore.
        NoClassDefFoundError,
        com.jalvivik.jnbcore.UnsupportedClassVersionError,
        com.jalvivik.jnbcore.IncompatibleClassChangeError {
        try {
            // If we are already in the tree, return
            if (classesCovered.contains(child) == true) {
                return;
            }
            // If this class is an inner class, add the outer class to the graph (need to declare outer class as a parent)
            Class parent = child.getDeclaringClass();
            if (parent == null) {
                String child_name = child.getName();
                int index = child_name.lastIndexOf("$");
                if (index != -1) {
                    String parent_name = child_name.substring(0, index);
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                   
                    try {
                        // initialize is false, so static initializers are not run. If the context
                        // loader cannot find the class, this class's own loader is tried. If
                        // neither finds it, no outer class is added.
                        parent = Class.forName(parent_name, false, loader);
                    }
                    catch (ClassNotFoundException cnfe) {
                        try {
                        parent = Class.forName(parent_name, false,
                                this.getClass().getClassLoader());
                        }
                        catch (ClassNotFoundException e) {
                        }
                    }
                    catch (NoClassDefFoundError ncdfe) {
                    }
                    catch (UnsupportedClassVersionError ucve) {
                        throw new com.jalvivik.jnbcore.
                            UnsupportedClassVersionError(parent_name);
                    }
                }
            }
            // The outer class is added and marked covered before its declared classes are visited.
            // When it reaches this class again through getDeclaredClasses, that call returns at
            // once.
            if (parent != null) {
                 addClass(parent, addSupportingInfo, addInnersInfo);
            }
            // get the nodes needed to add supporting info
            if (addSupportingInfo) {
                // The returned set includes child itself, because it is not yet covered. Each
                // class is added without supporting info, since getSupporting has already done the
                // traversal.
                HashSet clNodes = getSupporting(child);
                // add supporting nodes to the graph
                Iterator it = clNodes.iterator();
                while (it.hasNext()) {
                    Class aClass = (Class) it.next();
                    addClass(aClass, false, false);
                }

            }
            else {
                cdg.add(child);
                classesCovered.add(child);

            }
            // Inner classes are added with the same flags as their outer class.
            if (addInnersInfo) {
            // add the declared classes of the class passed in
            Class[] dclasses = child.getDeclaredClasses();
            for (int i = 0; i < dclasses.length; i++) {
            addClass(dclasses[i], addSupportingInfo, addInnersInfo);
            }
            }
        }
        catch (IncompatibleClassChangeError icce) {
            throw new com.jalvivik.jnbcore.IncompatibleClassChangeError(icce.
                getMessage());
        }
    }

    /**
     * Returns the names of all of the classes found in the graph, followed by
     * the names of the classes that were missing from the classpath.
     * @return String[] The list of supporting class names
     * @throws ClassDependencyCycleException
     */
    public String[] printSupportingClasses() throws
        ClassDependencyCycleException {
        // Graph classes come first, in the order the graph returns them. Missing class names
        // follow in the order they were recorded.
        String[] classList = cdg.getClassList();
        String[] fullList = new String[classList.length + missingClasses.size()];
        for(int i = 0; i < classList.length; i++){
            fullList[i] = classList[i];
        }
        int missIndex = classList.length;
        for(int i = 0; i < missingClasses.size(); i++){
            fullList[missIndex + i] = (String)missingClasses.elementAt(i);
        }
        return fullList;
    }

   /**
     * A traversal of the class dependencies.  Returns a set of
     * all of the classes not yet covered that the class depends on.
     *
     * @return A newly constructed HashSet that contains all of the dependent
     * classes (including the root class passed in as an argument).
     * @param root The class to start the traversal at.
     */
    private HashSet getSupporting (Class root) throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
        HashSet retval = new HashSet();
        getSupporting(root, retval);
        return retval;
    }

    /**
     * A traversal of the class dependencies.  Adds all of the dependent
     * classes to the given set.
     *
     * @param current The class to start the traversal at.
     * @param retval The set collecting the dependent classes.
     */
    private void getSupporting (Class current, HashSet retval) throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
        // Recursion ends at null (for example, Object's superclass), at primitives, at arrays, and
        // at any class already covered or collected. current is added before its members are
        // visited, so dependency cycles end.
        try {
            if (current == null) {
                return;
            }
            if (current.isPrimitive()) {
                return;
            }
            if (current.isArray()) {
                return;
            }
            if (classesCovered.contains(current) || retval.contains(current)) {
                return; // already in the tree
            }
            retval.add(current);
            // A field's type is followed only when the type is public and is not primitive or an
            // array. An array-typed field is skipped as a whole.
            Field fields[] = current.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Class check = fields[i].getType();
                if (!Modifier.isPublic(check.getModifiers())) {
                    continue;
                }
                if (check.isPrimitive()) {
                    continue;
                }
                else if (check.isArray()) {
                    continue;
                }
                else if (classesCovered.contains(check)) {
                    continue;
                }
                else if (retval.contains(check)) {
                    continue;
                }
                else {
                    getSupporting(check, retval);
                }
            }
            // Only public constructors and methods count. Their parameter, exception and return
            // types are followed.
            Constructor c[] = current.getDeclaredConstructors();
            for (int i = 0; i < c.length; i++) {
                if (!Modifier.isPublic(c[i].getModifiers())) {
                    continue;
                }
                getSupporting(c[i].getParameterTypes(), retval);
                getSupporting(c[i].getExceptionTypes(), retval);
            }
            Method m[] = current.getDeclaredMethods();
            for (int i = 0; i < m.length; i++) {
                if (!Modifier.isPublic(m[i].getModifiers())) {
                    continue;
                }
                getSupporting(m[i].getParameterTypes(), retval);
                getSupporting(m[i].getExceptionTypes(), retval);
                getSupporting(m[i].getReturnType(), retval);
            }
            // The superclass is followed whatever its visibility. Interfaces go through the array
            // overload, which drops non-public ones.
            getSupporting(current.getSuperclass(), retval);
            getSupporting(current.getInterfaces(), retval);
        }
        catch (NoClassDefFoundError ncdfe) {
        }
        catch (UnsupportedClassVersionError ucve) {
            throw new com.jalvivik.jnbcore.
                UnsupportedClassVersionError(Messages.getString(
                "CLASSTREE_GETSUPPORTING_1") + " " +
                                             current.getName());
        }
    }

    /**
     * Arrays are unwrapped to their element type before the checks. For example, String[][] is
     * checked as String, and int[] becomes int and is skipped.
     */
    private void getSupporting (Class[] clazzes, HashSet retval) throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
        for (int i = 0; i < clazzes.length; i++) {
            Class tmp = clazzes[i];
            while (tmp.isArray()) {
                tmp = tmp.getComponentType();
            }
            // don't add non-public classes or their supporting elements
            if (!Modifier.isPublic(tmp.getModifiers())) {
                continue;
            }
            if (tmp.isPrimitive()) {
                continue;
            }
            else if (classesCovered.contains(tmp)) {
                continue;
            }
            else if (retval.contains(tmp)) {
                continue;
            }
            else {
                getSupporting(tmp, retval);
            }
        }
    }

    private static boolean isInClasspath(String jarPath) {
        // access the system property classpath
        final String cp = System.getProperty("java.class.path", ".");
        if (cp == null) {
            return false;
        }
        // check if the jar file path appears directly in classpath, at any of its occurrences
        // accept the jar file is the last element or is followed by the path separator
        for (int pos = cp.indexOf(jarPath); pos != -1; pos = cp.indexOf(jarPath, pos + 1)) {
        if (pos != 0) { // not the first element...must be preceded by the path separator
            if (cp.charAt(pos - 1) != java.io.File.pathSeparatorChar) {
                continue;
            }
        }
        if (pos != cp.length() - 1) { // not last element... must be followed by the path separator
            if ( (pos + jarPath.length() != cp.length()) &&
                (cp.charAt(pos + jarPath.length()) != java.io.File.pathSeparatorChar)) {
                continue;
            }
        }
        return true;
        }
        return false; // the jar file full path does not appear in classpath as an element
    }

    // simple test method
    public static void main(String[] args) throws Exception {
        String jarPath = "D:\\Acme\\Java Master Project\\jsse.jar";
        ClassTree tree = new ClassTree(jarPath, true);
    }

    /**
     * Adding an outer class removes any recorded inner classes of it. For example, adding "a.B"
     * removes "a.B$C".
     */
    private void addToMissingClasses(String className){
        // before adding the class, check if we already have inner class for this one (since inner classes went first and were added)
        String innername = className + '$';
        // The loop runs backwards so that removing an element does not shift entries not yet
        // visited.
        for(int i = (missingClasses.size() -1); i >= 0; i--){
            String current = (String)missingClasses.elementAt(i);
            if (current.startsWith(innername)){
                missingClasses.remove(i);
            }
        }
        missingClasses.add(className);
    }

}
