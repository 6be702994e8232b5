/*
 * Decides per option whether debug output is on, from one system property read at class load.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * Debug output, switched on per option by the javax.net.debug system property:
 * it names the options, separated by commas, colons or blanks, or says "all".
 */
public final class Debug {
    private static final String options = System.getProperty("javax.net.debug", "");

    /**
     * @return an instance when the option is on, else null.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        if (options.isEmpty()) {
            return false;
        }
        // Splits on each call and ignores case: "SSL, Handshake" gives ssl and handshake, so
        // isOn("handshake") is true. A null option throws unless all is named, because the all
        // check runs first.
        List named = Arrays.asList(options.toLowerCase().split("[,:\\s]+"));
        return named.contains("all") || named.contains(option.toLowerCase());
    }
}
