package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

/**
 * DotNetEventInfo is used to represent event information
 * for .NET class files.
 *
 */
public class DotNetEventInfo implements MessageKeys {

    // event name
    public String eventName;
    // is this event public?
    public boolean isPublic = false;
    // type of the event
    public String eventType;
    // does this event have add method
    public boolean hasAddMethod;
    // does this event have remove method
    public boolean hasRemoveMethod;
    /**
     * Holds the caller's array itself, as passed in.
     */
    public String modifiers[];
    /**
     * Constructor
     * @param pieces array containing the elements representing this event
     * @param inModifiers modifiers
     * @throws DotNetMemberParseException
     */
    public DotNetEventInfo(String pieces[], String inModifiers[]) throws DotNetMemberParseException {
        // is this an event?
        if (!pieces[0].equals("event")) {
            throw new DotNetMemberParseException(Messages.getString("DOTNETEVENTINFO_CONSTRUCTOR_1"));
        }
        // set the name
        eventName = pieces[1];
        // set the event type
           eventType = pieces[2];
        // does this event have add method
        if(pieces[3].equalsIgnoreCase("true"))
            hasAddMethod = true;
        else
            hasAddMethod = false;
        // does this event have remove method
        if(pieces[4].equalsIgnoreCase("true"))
                hasRemoveMethod = true;
            else
                hasRemoveMethod = false;

        // set the modifiers
        modifiers = inModifiers;
        // Exact, case-sensitive match. A single "public" anywhere in the array is enough.
        for (int i = 0; i < inModifiers.length; i++) {
            if ("public".equals(inModifiers[i])) {
                isPublic = true;
            }
        }


    }

}
