package com.jalvivik.jnbproxy;

/**
 * Thrown when the classes of a ClassDependencyGraph cannot be put in order because one of them
 * is its own ancestor.
 */
public class ClassDependencyCycleException extends Exception {

    public ClassDependencyCycleException(String message) {
        super(message);
    }
}
