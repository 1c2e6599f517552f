/*
 * Checks the order and contents of ClassTree's supporting-class list. Parents and interfaces come
 * before the classes that use them, and types reachable only through non-public types are left
 * out. It then builds a jar holding a class whose superclass does not exist and expects that class
 * at the end of the list, or an exception when missing classes are not allowed. A jar that is not
 * on the class path is refused.
 */
package com.jalvivik.jnbproxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassTreeTest {

    public interface Named { }

    public static class Shape implements Named {
        /**
         * A public field of a package-private type, which the test expects to be left out of the
         * list.
         */
        public ClassTreeHidden hidden;
        /**
         * Only the return type matters here; BitSet must be listed because a public method returns
         * it.
         */
        public java.util.BitSet bits() { return null; }
    }

    public static class Square extends Shape { }

    @Test
    void supportingClassesFollowTheirParents() throws Exception {
        ClassTree tree = new ClassTree();
        tree.addClass(Square.class.getName(), true);
        List<String> l = Arrays.asList(tree.printSupportingClasses());
        assertTrue(l.contains("java.util.BitSet"), "return type of a public method");
        assertFalse(l.contains(ClassTreeHidden.class.getName()), "non-public type");
        int named = l.indexOf(Named.class.getName()), shape = l.indexOf(Shape.class.getName());
        // Named comes before Shape, which comes before Square; the second check shows that JDK
        // classes keep the same parent-first order.
        assertTrue(named >= 0 && named < shape && shape < l.indexOf(Square.class.getName()));
        assertTrue(l.indexOf("java.lang.Throwable") < l.indexOf("java.lang.NullPointerException"));
    }

    @Test
    void jarClassWithAbsentSuperclassIsRecordedMissing(@TempDir Path dir) throws Exception {
        // ClassTree loads a jar's classes by name, so the class also goes where the test classes load from.
        Path classes = Path.of(ClassTreeTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String orphan = "com.jalvivik.jnbproxy.ClassTreeOrphan";
        // BCEL builds a class whose superclass, ClassTreeGone, is never defined anywhere.
        byte[] bytes = new ClassGen(orphan, "com.jalvivik.jnbproxy.ClassTreeGone", "",
            Const.ACC_PUBLIC | Const.ACC_SUPER, null).getJavaClass().getBytes();
        // The orphan class file is written into the directory the test classes load from, and the
        // finally block deletes it.
        Path file = Files.write(classes.resolve("com/jalvivik/jnbproxy/ClassTreeOrphan.class"), bytes);
        String square = "com/jalvivik/jnbproxy/ClassTreeTest$Square.class";
        Path jar = dir.resolve("t.jar");
        // The jar copies Square's real class file from the class loader and adds the orphan's
        // generated bytes.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream in = getClass().getClassLoader().getResourceAsStream(square)) {
            out.putNextEntry(new JarEntry(square));
            in.transferTo(out);
            out.putNextEntry(new JarEntry("com/jalvivik/jnbproxy/ClassTreeOrphan.class"));
            out.write(bytes);
        }
        String cp = System.getProperty("java.class.path");
        // ClassTree only reads jars that are a whole entry of java.class.path, here after an
        // entry that merely ends with its path.
        String sep = java.io.File.pathSeparator;
        // The original value is restored in the finally block, so later tests see the normal class
        // path.
        System.setProperty("java.class.path", cp + sep + "/old" + jar + sep + jar);
        try {
            List<String> l = Arrays.asList(new ClassTree(jar.toString(), true).printSupportingClasses());
            assertTrue(l.contains(Square.class.getName()));
            // With true, the class with the absent superclass is still listed, as the last entry;
            // with false, the same jar makes the constructor throw.
            assertEquals(orphan, l.get(l.size() - 1));
            assertThrows(com.jalvivik.jnbcore.NoClassDefFoundError.class, () -> new ClassTree(jar.toString(), false));
        } finally {
            System.setProperty("java.class.path", cp);
            Files.delete(file);
        }
    }

    @Test
    void jarOutsideClassPathIsRefused() {
        // This path is not on java.class.path, so ClassTree throws before reading anything.
        assertThrows(com.jalvivik.jnbcore.NoClassDefFoundError.class, () -> new ClassTree("/no/such/dir/t.jar", true));
    }
}

/**
 * Package-private, so the public field of this type in Shape does not make it a supporting class.
 */
class ClassTreeHidden { }
