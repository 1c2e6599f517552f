package com.jalvivik.jnbproxy;

/**
 * Thrown when the description of a .NET member does not have the layout of its kind of member.
 */
public class DotNetMemberParseException extends Exception {

    public DotNetMemberParseException(String message) {
        super(message);
    }
}
