package com.jalvivik.jnbproxy;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The classes ClassTree has collected, with each class depending on its superclass and
 * interfaces. getClassList puts every class after those of its parents that are in the graph;
 * parents outside the graph are not listed.
 */
final class ClassDependencyGraph {

    // the classes in the order they were added
    private Vector classes = new Vector();
    // the same classes by name
    private Hashtable byName = new Hashtable();

    ClassDependencyGraph() {
    }

    /**
     * Adding a class a second time does nothing.
     */
    void add(Class c) {
        if (byName.containsKey(c.getName())) {
            return;
        }
        classes.add(c);
        byName.put(c.getName(), c);
    }

    /**
     * Classes keep the order they were added in unless a parent added later must move ahead of
     * them. For example, adding B, A and then Object, where B extends A, gives
     * "java.lang.Object", "A", "B".
     * @throws ClassDependencyCycleException If a class is its own ancestor.
     */
    String[] getClassList() throws ClassDependencyCycleException {
        Vector list = new Vector();
        HashSet done = new HashSet();
        HashSet visiting = new HashSet();
        for (int i = 0; i < classes.size(); i++) {
            visit((Class) classes.elementAt(i), list, done, visiting);
        }
        String[] names = new String[list.size()];
        list.copyInto(names);
        return names;
    }

    private void visit(Class c, Vector list, HashSet done, HashSet visiting)
        throws ClassDependencyCycleException {
        String name = c.getName();
        if (done.contains(name)) {
            return;
        }
        if (!visiting.add(name)) {
            throw new ClassDependencyCycleException(name);
        }
        Class superclass = c.getSuperclass();
        if (superclass != null && byName.containsKey(superclass.getName())) {
            visit((Class) byName.get(superclass.getName()), list, done, visiting);
        }
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (byName.containsKey(interfaces[i].getName())) {
                visit((Class) byName.get(interfaces[i].getName()), list, done, visiting);
            }
        }
        visiting.remove(name);
        done.add(name);
        list.add(name);
    }
}
