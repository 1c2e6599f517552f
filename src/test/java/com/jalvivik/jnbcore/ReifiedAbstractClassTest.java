/*
 * Tests ReifiedAbstractClass, which generates a concrete subclass of an abstract class, named
 * after it with "__reified". The first test builds an instance through the (int, long, String)
 * constructor and checks that a second request returns the same class. It also reads the class
 * bytes from the private bake method to check the major version. The second test checks which
 * constructors carry over.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.bcel.Const;
import org.junit.jupiter.api.Test;

class ReifiedAbstractClassTest {

    /**
     * One constructor per access level, public, protected and private, plus an abstract method the
     * generated subclass must satisfy.
     */
    public abstract static class Account {
        public final String summary;
        public Account(int a, long b, String c) { summary = a + "/" + b + "/" + c; }
        protected Account(double d) { summary = "d" + d; }
        private Account() { summary = null; }
        public abstract int size();
    }

    @Test
    void reifiedClassLoadsVerifiesAndConstructs() throws Exception {
        Class c = ReifiedAbstractClass.getClass(Account.class);
        assertEquals(Account.class.getName() + "__reified", c.getName());
        assertSame(Account.class, c.getSuperclass());
        // Instantiating links the class, which runs the verifier; the long argument takes two slots.
        Account a = (Account) c.getConstructor(int.class, long.class, String.class).newInstance(1, 2L, "x");
        assertEquals("1/2/x", a.summary);
        // A second getClass for the same type returns the same Class object.
        assertSame(c, ReifiedAbstractClass.getClass(Account.class));

        // The class file itself, as getClass defines it.
        Constructor k = ReifiedAbstractClass.class.getDeclaredConstructor(Class.class);
        Method bake = ReifiedAbstractClass.class.getDeclaredMethod("bake");
        k.setAccessible(true);
        bake.setAccessible(true);
        // bake and the Class constructor are private, so reflection builds an instance and reads
        // the bytes it produces.
        byte[] b = ((ByteArrayOutputStream) bake.invoke(k.newInstance(Account.class))).toByteArray();
        // Bytes 6 and 7 hold the major version in big-endian order.
        assertEquals(Const.MAJOR_1_5, ((b[6] & 0xff) << 8) | (b[7] & 0xff));
    }

    @Test
    void privateConstructorIsNotCopiedAndProtectedStaysProtected() throws Exception {
        Class c = ReifiedAbstractClass.getClass(Account.class);
        // Two constructors, the public and the protected one, are copied; the private one is not.
        assertEquals(2, c.getDeclaredConstructors().length);
        assertTrue(Modifier.isProtected(c.getDeclaredConstructor(double.class).getModifiers()));
    }
}
