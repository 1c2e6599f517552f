/*
 * Checks the row layout of ClassInfo.classInfoDump against nested sample types, where each row is
 * a String array. A header row is followed by a block of rows for each field, method and
 * constructor, and an enum's dump ends with its constant names. It also checks that an interface
 * method a superclass already implements is left out, and that an unknown class name throws the
 * bridge's own exception.
 */
package com.jalvivik.jnbproxy;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClassInfoTest {

    /**
     * Mixes public, protected and package-private members; the rows below show only the public and
     * protected ones, so hidden, notShown and Shape(long) have no rows.
     */
    public abstract static class Shape implements Runnable, Comparable<String> {
        public static final int SIDES = 4;
        protected String label;
        int hidden;
        public Shape(String label, int... sizes) { }
        protected Shape() { }
        Shape(long x) { }
        public abstract String[] join(char sep, Object... parts);
        void notShown() { }
        public enum Kind { RED, GREEN }
    }

    // Thread (a class) implements Runnable.run, so only compareTo is inherited from an interface.
    public abstract static class Task extends Thread implements Runnable, Comparable<Task> { }

    private static final String[] NONE = {};

    @Test
    void dumpDescribesClassInRowLayout() throws Exception {
        String[][] d = new ClassInfo(Shape.class.getName()).classInfoDump();
        // 4 header rows, 2 fields of 2 rows, 3 methods of 4 rows, 2 constructors of 4 rows, and 1
        // closing row make 4 + 4 + 12 + 8 + 1 = 29.
        assertEquals(29, d.length);
        // The counts 2, 3 and 2 equal the numbers of field, method and constructor blocks that
        // follow, and index 8 is "false" here but "true" for the enum below.
        assertArrayEquals(new String[] {Shape.class.getName(), "java.lang.Object", "2", "3", "2", "false", "true",
            ClassInfoTest.class.getName(), "false", "true"}, d[0]);
        // Generic arguments are dropped, so Comparable<String> appears as plain
        // java.lang.Comparable.
        assertArrayEquals(new String[] {"java.lang.Runnable", "java.lang.Comparable"}, d[1]);
        assertArrayEquals(new String[] {"public", "abstract", "static"}, d[2]);
        assertArrayEquals(new String[] {Shape.Kind.class.getName()}, d[3]);
        assertArrayEquals(new String[] {"field", "SIDES", "int", "4"}, d[4]);
        assertArrayEquals(new String[] {"public", "static", "final"}, d[5]);
        assertArrayEquals(new String[] {"field", "label", "java.lang.String", null}, d[6]);
        assertArrayEquals(new String[] {"protected"}, d[7]);
        // The last entry is "true" for varargs join and "false" for run, although both are
        // abstract, so it follows varargs and not abstractness.
        assertArrayEquals(new String[] {"method", "join", "[Ljava.lang.String;", "true"}, d[8]);
        assertArrayEquals(new String[] {"char", "[Ljava.lang.Object;"}, d[9]);
        assertArrayEquals(new String[] {"public", "abstract"}, d[10]);
        assertArrayEquals(new String[] {"arg0", "arg1"}, d[11]);
        // Shape declares neither run nor compareTo; both come from its interfaces and take the
        // blocks at rows 12 and 16.
        assertArrayEquals(new String[] {"method", "run", "void", "false"}, d[12]);
        assertArrayEquals(new String[] {"method", "compareTo", "int", "false"}, d[16]);
        // compareTo's parameter appears as its erasure, java.lang.Object, not as String.
        assertArrayEquals(new String[] {"java.lang.Object"}, d[17]);
        // getDeclaredConstructors has no fixed order
        int v = "true".equals(d[20][1]) ? 20 : 24, p = 44 - v;
        assertArrayEquals(new String[] {"constructor", "true"}, d[v]);
        assertArrayEquals(new String[] {"java.lang.String", "[I"}, d[v + 1]);
        assertArrayEquals(new String[] {"public"}, d[v + 2]);
        assertArrayEquals(new String[] {"arg0", "arg1"}, d[v + 3]);
        assertArrayEquals(new String[] {"constructor", "false"}, d[p]);
        assertArrayEquals(new String[] {"protected"}, d[p + 2]);
        // This final row is empty for a class that is not an enum.
        assertArrayEquals(NONE, d[28]);
    }

    @Test
    void enumDumpEndsWithConstantNames() throws Exception {
        String[][] d = new ClassInfo(Shape.Kind.class.getName()).classInfoDump();
        assertEquals("true", d[0][8]);
        assertArrayEquals(new String[] {"RED", "GREEN"}, d[d.length - 1]);
    }

    @Test
    void interfaceMethodImplementedByAClassIsLeftOut() throws Exception {
        ClassInfo info = new ClassInfo(Task.class.getName());
        assertEquals(1, info.methods.length);
        assertEquals("compareTo", info.methods[0].methodName);
    }

    @Test
    void missingClassThrowsBridgeClassNotFound() {
        // The expected exception is the bridge's own class in jnbcore, not
        // java.lang.ClassNotFoundException.
        assertThrows(com.jalvivik.jnbcore.ClassNotFoundException.class,
            () -> new ClassInfo("com.jalvivik.jnbproxy.NoSuchClass"));
    }
}
