package com.jalvivik.jnbproxy;

/**
 * The unchecked exceptions and errors of java.lang that the virtual machine may throw from any
 * call. ClassTree adds them, with their supporting classes, before anything else, so every proxy
 * set can report them and later classes that refer back to them find them already covered.
 */
final class UncheckedExceptions {

    private UncheckedExceptions() {
    }

    static final String[] exceptionList = {
        "java.lang.RuntimeException",
        "java.lang.ArithmeticException",
        "java.lang.ArrayIndexOutOfBoundsException",
        "java.lang.ArrayStoreException",
        "java.lang.ClassCastException",
        "java.lang.IllegalArgumentException",
        "java.lang.IllegalMonitorStateException",
        "java.lang.IllegalStateException",
        "java.lang.IndexOutOfBoundsException",
        "java.lang.NegativeArraySizeException",
        "java.lang.NullPointerException",
        "java.lang.NumberFormatException",
        "java.lang.SecurityException",
        "java.lang.StringIndexOutOfBoundsException",
        "java.lang.UnsupportedOperationException",
        "java.lang.Error",
        "java.lang.AbstractMethodError",
        "java.lang.ExceptionInInitializerError",
        "java.lang.IllegalAccessError",
        "java.lang.IncompatibleClassChangeError",
        "java.lang.LinkageError",
        "java.lang.NoClassDefFoundError",
        "java.lang.NoSuchFieldError",
        "java.lang.NoSuchMethodError",
        "java.lang.OutOfMemoryError",
        "java.lang.StackOverflowError",
        "java.lang.UnsatisfiedLinkError",
        "java.lang.VerifyError",
        "java.lang.VirtualMachineError",
    };
}
