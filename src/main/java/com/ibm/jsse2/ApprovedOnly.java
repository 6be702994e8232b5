/*
 * Holds whether the system property is true, ignoring case; the property is read once when the
 * class loads, so setting it later changes nothing.
 */
package com.ibm.jsse2;

/**
 * Reads the boolean system property com.ibm.jsse2.approvedOnly: when it is true,
 * only cipher suites flagged as approved are usable.
 */
final class ApprovedOnly {
    private static final boolean enabled = Boolean.getBoolean("com.ibm.jsse2.approvedOnly");

    static boolean isEnabled() {
        return enabled;
    }
}
