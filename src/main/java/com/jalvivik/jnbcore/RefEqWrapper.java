/*
 * Wraps an object so hash-based collections compare it by reference: equals tests the wrapped
 * objects with == and hashCode uses System.identityHashCode.
 */
package com.jalvivik.jnbcore;

final class RefEqWrapper  {

    // our wrapped object
    private Object theObject;

    
    public RefEqWrapper(Object theObject) { 
        this.theObject = theObject;
    }



    public boolean equals(Object o) {
        if (this.theObject == ((RefEqWrapper) o).theObject) { 
            return true;
        } else { 
            return false;
        }
    }



    public int hashCode() { 
        return System.identityHashCode(theObject);
    }
}
