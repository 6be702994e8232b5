/*
 * Stand-in for the maker's runtime class com.ibm.security.util.ObjectIdentifier,
 * which this project does not have: an object identifier in dotted form.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {
    private final String dotted;

    public ObjectIdentifier(String dotted) {
        this.dotted = dotted;
    }

    @Override
    public String toString() {
        return dotted;
    }
}
