/*
 * Checks that every cipher suite a socket factory, server socket factory or engine reports as
 * supported belongs to a fixed set of permitted names, and throws a RuntimeException if one does
 * not. The static block decodes a table of 150 strings that feeds both that set and the log and
 * exception messages, so it must finish before the later static fields read from it. Each check
 * funnels into areSuitesExportable, which looks the suite list up in a shared cache and only scans
 * the set on a miss. Logging goes to standard output and only happens when the debug option allows
 * it.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {
    private static final String[] strings;

    // Decodes the encoded string table used for messages and suite names.
    static {
        // Entries 0 to 11 are used as exception and log messages, and the permitted set below
        // draws its entries from index 12 up to 149, so the array length must cover index 149.
        String[] tmp = new String[150];
        tmp[0] = decodeString(xorChars(""));
        tmp[1] = decodeString(xorChars(""));
        tmp[2] = decodeString(xorChars(""));
        tmp[3] = decodeString(xorChars(""));
        tmp[4] = decodeString(xorChars(""));
        tmp[5] = decodeString(xorChars(""));
        tmp[6] = decodeString(xorChars(""));
        tmp[7] = decodeString(xorChars(""));
        tmp[8] = decodeString(xorChars(""));
        tmp[9] = decodeString(xorChars(""));
        tmp[10] = decodeString(xorChars(""));
        tmp[11] = decodeString(xorChars(""));
        tmp[12] = decodeString(xorChars(""));
        tmp[13] = decodeString(xorChars(""));
        tmp[14] = decodeString(xorChars(""));
        tmp[15] = decodeString(xorChars(""));
        tmp[16] = decodeString(xorChars(""));
        tmp[17] = decodeString(xorChars(""));
        tmp[18] = decodeString(xorChars(""));
        tmp[19] = decodeString(xorChars(""));
        tmp[20] = decodeString(xorChars(""));
        tmp[21] = decodeString(xorChars(""));
        tmp[22] = decodeString(xorChars(""));
        tmp[23] = decodeString(xorChars(""));
        tmp[24] = decodeString(xorChars(""));
        tmp[25] = decodeString(xorChars(""));
        tmp[26] = decodeString(xorChars(""));
        tmp[27] = decodeString(xorChars(""));
        tmp[28] = decodeString(xorChars(""));
        tmp[29] = decodeString(xorChars(""));
        tmp[30] = decodeString(xorChars(""));
        tmp[31] = decodeString(xorChars(""));
        tmp[32] = decodeString(xorChars(""));
        tmp[33] = decodeString(xorChars(""));
        tmp[34] = decodeString(xorChars(""));
        tmp[35] = decodeString(xorChars(""));
        tmp[36] = decodeString(xorChars(""));
        tmp[37] = decodeString(xorChars(""));
        tmp[38] = decodeString(xorChars(""));
        tmp[39] = decodeString(xorChars(""));
        tmp[40] = decodeString(xorChars(""));
        tmp[41] = decodeString(xorChars(""));
        tmp[42] = decodeString(xorChars(""));
        tmp[43] = decodeString(xorChars(""));
        tmp[44] = decodeString(xorChars(""));
        tmp[45] = decodeString(xorChars(""));
        tmp[46] = decodeString(xorChars(""));
        tmp[47] = decodeString(xorChars(""));
        tmp[48] = decodeString(xorChars(""));
        tmp[49] = decodeString(xorChars(""));
        tmp[50] = decodeString(xorChars(""));
        tmp[51] = decodeString(xorChars(""));
        tmp[52] = decodeString(xorChars(""));
        tmp[53] = decodeString(xorChars(""));
        tmp[54] = decodeString(xorChars(""));
        tmp[55] = decodeString(xorChars(""));
        tmp[56] = decodeString(xorChars(""));
        tmp[57] = decodeString(xorChars(""));
        tmp[58] = decodeString(xorChars(""));
        tmp[59] = decodeString(xorChars(""));
        tmp[60] = decodeString(xorChars(""));
        tmp[61] = decodeString(xorChars(""));
        tmp[62] = decodeString(xorChars(""));
        tmp[63] = decodeString(xorChars(""));
        tmp[64] = decodeString(xorChars(""));
        tmp[65] = decodeString(xorChars(""));
        tmp[66] = decodeString(xorChars(""));
        tmp[67] = decodeString(xorChars(""));
        tmp[68] = decodeString(xorChars(""));
        tmp[69] = decodeString(xorChars(""));
        tmp[70] = decodeString(xorChars(""));
        tmp[71] = decodeString(xorChars(""));
        tmp[72] = decodeString(xorChars(""));
        tmp[73] = decodeString(xorChars(""));
        tmp[74] = decodeString(xorChars(""));
        tmp[75] = decodeString(xorChars(""));
        tmp[76] = decodeString(xorChars(""));
        tmp[77] = decodeString(xorChars(""));
        tmp[78] = decodeString(xorChars(""));
        tmp[79] = decodeString(xorChars(""));
        tmp[80] = decodeString(xorChars(""));
        tmp[81] = decodeString(xorChars(""));
        tmp[82] = decodeString(xorChars(""));
        tmp[83] = decodeString(xorChars(""));
        tmp[84] = decodeString(xorChars(""));
        tmp[85] = decodeString(xorChars(""));
        tmp[86] = decodeString(xorChars(""));
        tmp[87] = decodeString(xorChars(""));
        tmp[88] = decodeString(xorChars(""));
        tmp[89] = decodeString(xorChars(""));
        tmp[90] = decodeString(xorChars(""));
        tmp[91] = decodeString(xorChars(""));
        tmp[92] = decodeString(xorChars(""));
        tmp[93] = decodeString(xorChars(""));
        tmp[94] = decodeString(xorChars(""));
        tmp[95] = decodeString(xorChars(""));
        tmp[96] = decodeString(xorChars(""));
        tmp[97] = decodeString(xorChars(""));
        tmp[98] = decodeString(xorChars(""));
        tmp[99] = decodeString(xorChars(""));
        tmp[100] = decodeString(xorChars(""));
        tmp[101] = decodeString(xorChars(""));
        tmp[102] = decodeString(xorChars(""));
        tmp[103] = decodeString(xorChars(""));
        tmp[104] = decodeString(xorChars(""));
        tmp[105] = decodeString(xorChars(""));
        tmp[106] = decodeString(xorChars(""));
        tmp[107] = decodeString(xorChars(""));
        tmp[108] = decodeString(xorChars(""));
        tmp[109] = decodeString(xorChars(""));
        tmp[110] = decodeString(xorChars(""));
        tmp[111] = decodeString(xorChars(""));
        tmp[112] = decodeString(xorChars(""));
        tmp[113] = decodeString(xorChars(""));
        tmp[114] = decodeString(xorChars(""));
        tmp[115] = decodeString(xorChars(""));
        tmp[116] = decodeString(xorChars(""));
        tmp[117] = decodeString(xorChars(""));
        tmp[118] = decodeString(xorChars(""));
        tmp[119] = decodeString(xorChars(""));
        tmp[120] = decodeString(xorChars(""));
        tmp[121] = decodeString(xorChars(""));
        tmp[122] = decodeString(xorChars(""));
        tmp[123] = decodeString(xorChars(""));
        tmp[124] = decodeString(xorChars(""));
        tmp[125] = decodeString(xorChars(""));
        tmp[126] = decodeString(xorChars(""));
        tmp[127] = decodeString(xorChars(""));
        tmp[128] = decodeString(xorChars(""));
        tmp[129] = decodeString(xorChars(""));
        tmp[130] = decodeString(xorChars(""));
        tmp[131] = decodeString(xorChars(""));
        tmp[132] = decodeString(xorChars(""));
        tmp[133] = decodeString(xorChars(""));
        tmp[134] = decodeString(xorChars(""));
        tmp[135] = decodeString(xorChars(""));
        tmp[136] = decodeString(xorChars(""));
        tmp[137] = decodeString(xorChars(""));
        tmp[138] = decodeString(xorChars(""));
        tmp[139] = decodeString(xorChars(""));
        tmp[140] = decodeString(xorChars(""));
        tmp[141] = decodeString(xorChars(""));
        tmp[142] = decodeString(xorChars(""));
        tmp[143] = decodeString(xorChars(""));
        tmp[144] = decodeString(xorChars(""));
        tmp[145] = decodeString(xorChars(""));
        tmp[146] = decodeString(xorChars(""));
        tmp[147] = decodeString(xorChars(""));
        tmp[148] = decodeString(xorChars(""));
        tmp[149] = decodeString(xorChars(""));
        // The field is assigned only after every slot is filled, and static initializers run in
        // textual order, so the debug and set initializers below always see a complete table.
        strings = tmp;
    }

    /**
     * May be null, which is why log tests it before consulting Debug.
     */
    private static final Debug debug = Debug.getInstance(decodeString(xorChars("")));
    /**
     * Membership is an exact, case-sensitive match, and callers upper-case each suite name before
     * lookup, so an entry here can only ever match if it is stored in upper-case form; repeated
     * entries simply collapse in the HashSet.
     */
    private static final HashSet exportableSuites = new HashSet(Arrays.asList(
            strings[93],
            strings[67],
            strings[41],
            strings[16],
            strings[128],
            strings[102],
            strings[75],
            strings[49],
            strings[23],
            strings[135],
            strings[109],
            strings[82],
            strings[56],
            strings[30],
            strings[143],
            strings[117],
            strings[90],
            strings[64],
            strings[38],
            strings[13],
            strings[125],
            strings[99],
            strings[136],
            strings[110],
            strings[83],
            strings[57],
            strings[31],
            strings[144],
            strings[118],
            strings[91],
            strings[65],
            strings[39],
            strings[14],
            strings[126],
            strings[100],
            strings[73],
            strings[47],
            strings[21],
            strings[133],
            strings[107],
            strings[80],
            strings[54],
            strings[28],
            strings[141],
            strings[115],
            strings[88],
            strings[62],
            strings[36],
            strings[149],
            strings[123],
            strings[97],
            strings[71],
            strings[45],
            strings[19],
            strings[131],
            strings[105],
            strings[78],
            strings[52],
            strings[26],
            strings[139],
            strings[113],
            strings[86],
            strings[60],
            strings[34],
            strings[147],
            strings[121],
            strings[95],
            strings[69],
            strings[43],
            strings[18],
            strings[130],
            strings[104],
            strings[77],
            strings[51],
            strings[25],
            strings[138],
            strings[112],
            strings[85],
            strings[59],
            strings[33],
            strings[146],
            strings[120],
            strings[94],
            strings[68],
            strings[42],
            strings[17],
            strings[129],
            strings[103],
            strings[76],
            strings[50],
            strings[24],
            strings[137],
            strings[111],
            strings[84],
            strings[58],
            strings[32],
            strings[145],
            strings[119],
            strings[92],
            strings[66],
            strings[40],
            strings[15],
            strings[127],
            strings[101],
            strings[74],
            strings[48],
            strings[22],
            strings[134],
            strings[108],
            strings[81],
            strings[55],
            strings[29],
            strings[142],
            strings[116],
            strings[89],
            strings[63],
            strings[37],
            strings[12],
            strings[124],
            strings[98],
            strings[72],
            strings[46],
            strings[20],
            strings[132],
            strings[106],
            strings[79],
            strings[53],
            strings[27],
            strings[140],
            strings[114],
            strings[87],
            strings[61],
            strings[35],
            strings[148],
            strings[122],
            strings[96],
            strings[70],
            strings[44]));
    /**
     * Maps the List view of a checked suite array to its Boolean verdict. Arrays.asList compares
     * by contents, so a new array with the same names in the same order hits the cache, while the
     * same names in a different order make a new entry. Nothing is ever removed, so the table
     * grows with each distinct list checked.
     */
    private static Hashtable resultCache = new Hashtable(5);

    /**
     * Prints msg only when the debug instance exists and Debug.isOn reports the option named by
     * strings[3] as on; otherwise the message is dropped silently.
     */
    private static void log(String msg) {
        if (debug == null || !Debug.isOn(strings[3])) {
            return;
        }

        System.out.println(msg);
    }

    /**
     * Returns true only if every name, once upper-cased, is in exportableSuites, reusing a cached
     * verdict for a list already seen.
     */
    private static final boolean areSuitesExportable(String[] suites) {
        boolean legalSuites = true;
        log(strings[4]);

        // A null or empty array is accepted at once and never enters the cache.
        if (suites == null || suites.length == 0) {
            return true;
        }

        List list = Arrays.asList(suites);
        Boolean suitesAllowed = (Boolean) resultCache.get(list);

        if (suitesAllowed == null) {
            log(strings[8]);
            // The loop does not stop at the first miss, so every rejected name is logged. For
            // example, with {"A", "B"} where only "A" is in the set, "B" is logged, the result is
            // false, and false is cached under that list. A null element would throw
            // NullPointerException at toUpperCase.
            for (int i = 0; i < suites.length; i++) {
                if (!exportableSuites.contains(suites[i].toUpperCase())) {
                    log(strings[5] + suites[i]);
                    legalSuites = false;
                }
            }
            // Two threads missing at the same moment both compute the same verdict from the same
            // input, so the later put just replaces it with an equal value.
            synchronized (ExportControl.class) {
                resultCache.put(list, legalSuites ? Boolean.TRUE : Boolean.FALSE);
            }

            // The strings[10] fragment is added to the message only when the list was rejected;
            // the cached branch below builds its message the same way.
            log(strings[9] + (legalSuites ? "" : strings[10]) + strings[6]);
        } else {
            legalSuites = suitesAllowed.booleanValue();
            log(strings[11] + (legalSuites ? "" : strings[10]) + strings[7]);
        }

        return legalSuites;
    }

    /**
     * Checks the factory's supported suites, not its enabled ones, and fails with the strings[2]
     * message. Each overload differs only in where the list comes from and which message index it
     * throws.
     */
    public static final void checkCipherSuites(SSLSocketFactory factory) {
        String[] cipherSuites = factory.getSupportedCipherSuites();
        if (!areSuitesExportable(cipherSuites))
            throw new RuntimeException(strings[2]);
    }

    /**
     * Server-side variant; a rejection throws with the strings[1] message.
     */
    public static final void checkCipherSuites(SSLServerSocketFactory factory) {
        String[] cipherSuites = factory.getSupportedCipherSuites();
        if (!areSuitesExportable(cipherSuites))
            throw new RuntimeException(strings[1]);
    }

    /**
     * Engine variant; a rejection throws with the strings[0] message.
     */
    public static final void checkCipherSuites(SSLEngine engine) {
        String[] cipherSuites = engine.getSupportedCipherSuites();
        if (!areSuitesExportable(cipherSuites))
            throw new RuntimeException(strings[0]);
    }

    // First decoding step: a single-character string has its character XORed with a fixed key.
    private static char[] xorChars(String s) {
        // toCharArray returns a new array, so changing it in place does not touch the caller's
        // string.
        char[] xorString = s.toCharArray();

        // Only a string of exactly one character is changed, by XOR with 104. An empty string
        // gives an empty array, and a string of two or more characters passes through untouched,
        // so for those only decodeString changes the characters.
        if (xorString.length < 2) {
            if (xorString.length != 0)
                xorString[0] ^= 104;
        }

        return xorString;
    }

    // Second decoding step: XOR each character with a key chosen by its position modulo 5.
    private static String decodeString(char[] xorString) {
        // The key cycles 11, 81, 65, 87, 104 by position, so position 7 gives 7 % 5 = 2 and key
        // 65. Because XOR undoes itself, running the same key sequence over the output again
        // restores the input. A one-character string gets 104 from xorChars and then 11 here.
        for (int i = 0; i < xorString.length; i++) {
            switch (i % 5) {
                case 0:
                    xorString[i] ^= 11;
                    break;
                case 1:
                    xorString[i] ^= 81;
                    break;
                case 2:
                    xorString[i] ^= 65;
                    break;
                case 3:
                    xorString[i] ^= 87;
                    break;
                default:
                    xorString[i] ^= 104;
                    break;
            }
        }

        // Interning returns one shared instance for equal decoded text, so repeated table entries
        // do not keep separate copies.
        return new String(xorString).intern();
    }
}
