/*
 * Builds, during class initialization, a fixed registry of cipher suites, keyed by 16-bit code in
 * BY_ID and, for supported suites only, by name in BY_NAME. The static block runs register for
 * full suites, which carry a key exchange, a bulk cipher and a MAC chosen from the name suffix,
 * and registerId for code-only entries with no implementation. forName resolves names against
 * BY_NAME; fromBytes combines two wire bytes into a code and looks it up in BY_ID, building an
 * unregistered placeholder when nothing matches. Usability combines the flag fixed at construction
 * with BulkCipher.isAvailable, which probes one cipher and caches the result.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Cipher suite
 */
final class CipherSuite implements Comparable, CipherConstants {
    /**
     * Read once in the static block, before any register call, because the full constructor reads
     * it; changes made later do not affect the supported flags already set.
     */
    private static final boolean approvedOnly;

    static final int ID_ONE   = 0x0001;
    static final int ID_LIMIT = 0x012C;

    static final boolean FALLBACK_ALLOWED = false;

    private static final Map BY_ID; // id (int) -> CipherSuite
    private static final Map BY_NAME; // name (String) -> CipherSuite, supported suites only

    /**
     * For registered suites this is the lookup key in BY_NAME; for placeholders made by fromBytes
     * it is built from a prefix and the two bytes in hex.
     */
    final String name;
    /**
     * The 16-bit code: the first wire byte in the high 8 bits and the second in the low 8 bits.
     */
    final int code;
    /**
     * Only used for ordering through compareTo, where a larger value sorts earlier; code-only
     * suites get 0.
     */
    final int priority;
    final KeyExchange keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlgorithm;
    final boolean explicitIv;

    /**
     * true if both key exchange and the bulk cipher are available
     * set at instance creation time to save some cycles
     */
    final boolean supported;

    static final CipherSuite NULL_SUITE;

    static final CipherSuite EMPTY_RENEGOTIATION_SUITE;

    /**
     * Declared before the static block, so it is filled before the first register call; the
     * constructor and the error messages index into it.
     */
    private static final String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};

    static {
        // Must run before the registrations below, and both maps must exist before the first
        // register call, or the constructor and register would see an unset flag or null maps.
        approvedOnly = ApprovedOnly.isEnabled();
        BY_ID = new HashMap();
        BY_NAME = new HashMap();
        // The codes 0 and 255 registered here are the ones NULL_SUITE and
        // EMPTY_RENEGOTIATION_SUITE later fetch through fromBytes(0, 0) and fromBytes(0, 255).
        register(decodeString(decodeChars("")), 0, 1, KEY_NULL, CIPHER_NULL, false, false);
        register(decodeString(decodeChars("")), 255, 2, KEY_NULL, CIPHER_NULL, false, false);
        register(decodeString(decodeChars("")), 47, 830, KEY_RSA, CIPHER_AES_128, true, true);
        register(decodeString(decodeChars("")), 53, 828, KEY_RSA, CIPHER_AES_256, true, true);
        register(decodeString(decodeChars("")), 51, 825, KEY_DHE_RSA, CIPHER_AES_128, true, true);
        register(decodeString(decodeChars("")), 57, 823, KEY_DHE_RSA, CIPHER_AES_256, true, true);
        register(decodeString(decodeChars("")), 50, 820, KEY_DHE_DSS, CIPHER_AES_128, true, true);
        register(decodeString(decodeChars("")), 56, 818, KEY_DHE_DSS, CIPHER_AES_256, true, true);
        register(decodeString(decodeChars("")), 10, 650, KEY_RSA, CIPHER_3DES, true, true);
        register(decodeString(decodeChars("")), 65279, 645, KEY_RSA, CIPHER_3DES, true, true);
        register(decodeString(decodeChars("")), 22, 640, KEY_DHE_RSA, CIPHER_3DES, true, true);
        register(decodeString(decodeChars("")), 19, 630, KEY_DHE_DSS, CIPHER_3DES, true, true);
        register(decodeString(decodeChars("")), 9, 550, KEY_RSA, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 65278, 545, KEY_RSA, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 21, 540, KEY_DHE_RSA, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 18, 530, KEY_DHE_DSS, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 4, 295, KEY_RSA, CIPHER_RC4_128, true, false);
        register(decodeString(decodeChars("")), 5, 294, KEY_RSA, CIPHER_RC4_128, true, false);
        register(decodeString(decodeChars("")), 102, 293, KEY_DHE_DSS, CIPHER_RC4_128, true, false);
        register(decodeString(decodeChars("")), 3, 290, KEY_RSA_EXPORT, CIPHER_RC4_40, true, false);
        register(decodeString(decodeChars("")), 8, 289, KEY_RSA_EXPORT, CIPHER_DES_40, true, false);
        register(decodeString(decodeChars("")), 6, 288, KEY_RSA_EXPORT, CIPHER_RC2_40, true, false);
        register(decodeString(decodeChars("")), 20, 287, KEY_DHE_RSA, CIPHER_DES_40, true, false);
        register(decodeString(decodeChars("")), 17, 286, KEY_DHE_DSS, CIPHER_DES_40, true, false);
        register(decodeString(decodeChars("")), 32, 100, KEY_KRB5, CIPHER_RC4_128, true, false);
        register(decodeString(decodeChars("")), 36, 90, KEY_KRB5, CIPHER_RC4_128, true, false);
        register(decodeString(decodeChars("")), 31, 80, KEY_KRB5, CIPHER_3DES, true, false);
        register(decodeString(decodeChars("")), 35, 75, KEY_KRB5, CIPHER_3DES, true, false);
        register(decodeString(decodeChars("")), 30, 70, KEY_KRB5, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 34, 65, KEY_KRB5, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 40, 60, KEY_KRB5_EXPORT, CIPHER_RC4_40, true, false);
        register(decodeString(decodeChars("")), 43, 50, KEY_KRB5_EXPORT, CIPHER_RC4_40, true, false);
        register(decodeString(decodeChars("")), 38, 40, KEY_KRB5_EXPORT, CIPHER_DES_40, true, false);
        register(decodeString(decodeChars("")), 41, 30, KEY_KRB5_EXPORT, CIPHER_DES_40, true, false);
        register(decodeString(decodeChars("")), 1, 250, KEY_RSA, CIPHER_NULL, true, false);
        register(decodeString(decodeChars("")), 2, 240, KEY_RSA, CIPHER_NULL, true, false);
        register(decodeString(decodeChars("")), 52, 190, KEY_DH_ANON, CIPHER_AES_128, true, true);
        register(decodeString(decodeChars("")), 58, 185, KEY_DH_ANON, CIPHER_AES_256, true, true);
        register(decodeString(decodeChars("")), 24, 182, KEY_DH_ANON, CIPHER_RC4_128, true, false);
        register(decodeString(decodeChars("")), 27, 180, KEY_DH_ANON, CIPHER_3DES, true, true);
        register(decodeString(decodeChars("")), 26, 150, KEY_DH_ANON, CIPHER_DES, true, false);
        register(decodeString(decodeChars("")), 23, 130, KEY_DH_ANON, CIPHER_RC4_40, true, false);
        register(decodeString(decodeChars("")), 25, 120, KEY_DH_ANON, CIPHER_DES_40, true, false);
        // registerId entries go into BY_ID only, so fromBytes can name them, but forName and
        // getAll never return them.
        registerId(decodeString(decodeChars("")), 7);
        registerId(decodeString(decodeChars("")), 11);
        registerId(decodeString(decodeChars("")), 12);
        registerId(decodeString(decodeChars("")), 13);
        registerId(decodeString(decodeChars("")), 14);
        registerId(decodeString(decodeChars("")), 15);
        registerId(decodeString(decodeChars("")), 16);
        registerId(decodeString(decodeChars("")), 28);
        registerId(decodeString(decodeChars("")), 29);
        registerId(decodeString(decodeChars("")), 98);
        registerId(decodeString(decodeChars("")), 99);
        registerId(decodeString(decodeChars("")), 100);
        registerId(decodeString(decodeChars("")), 101);
        registerId(decodeString(decodeChars("")), 65504);
        registerId(decodeString(decodeChars("")), 65505);
        registerId(decodeString(decodeChars("")), 33);
        registerId(decodeString(decodeChars("")), 37);
        registerId(decodeString(decodeChars("")), 39);
        registerId(decodeString(decodeChars("")), 42);
        // Runs after all registrations, so fromBytes returns the registered instances instead of
        // building fresh placeholders.
        NULL_SUITE = fromBytes(0, 0);
        EMPTY_RENEGOTIATION_SUITE = fromBytes(0, 255);
    }

    /**
     * Constructor for registered cipher suites
     */
    private CipherSuite(String name, int id, int priority, KeyExchange keyExchange, BulkCipher bulkCipher,
            boolean policyAllowed, boolean approved) {
        this.name  = name;
        this.code  = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        // Copied from the cipher, so a suite's IV mode always matches its BulkCipher's constructor
        // choice.
        this.explicitIv = bulkCipher.explicitIv;

        // The MAC is chosen by the suite name's ending, checked in the order strings[0], [3], [1],
        // [4]; the first match wins.
        if (name.endsWith(strings[0])) {
            this.macAlgorithm = MAC_MD5;
        } else if (name.endsWith(strings[3])) {
            this.macAlgorithm = MAC_SHA;
        } else if (name.endsWith(strings[1])) {
            this.macAlgorithm = MAC_NULL;
        } else if (name.endsWith(strings[4])) {
            this.macAlgorithm = MAC_NULL;
        } else {
            // A name matching none of the endings throws here; during static registration that
            // makes class initialization fail.
            throw new IllegalArgumentException(strings[2] + name);
        }

        // Non-short-circuit & evaluates all three flags; the suite is supported only if the policy
        // flag, keyExchange.signed and bulkCipher.exportable are all true.
        boolean usable = policyAllowed & keyExchange.signed & bulkCipher.exportable;
        // when enabled, only suites flagged as approved are usable
        if (approvedOnly) usable &= approved;
        this.supported = usable;
    }

    /**
     * Constructor for fixed ID cipher suites. (For usable suites use other constructor)
     */
    private CipherSuite(String name, int id) {
        // Placeholder form: supported is false and the components are null, so isUsable stops at
        // the flag and never dereferences bulkCipher.
        this.name = name;
        this.code = id;
        this.supported = false;
        this.priority = 0;
        this.keyExchange = null;
        this.bulkCipher = null;
        this.macAlgorithm = null;
        this.explicitIv = false;
    }

    /**
     * Is this suite available and allowed?
     */
    boolean isUsable() {
        // supported is fixed at construction, while bulkCipher.isAvailable may run a one-time
        // probe for a cipher, so the first call can be slower.
        return supported && bulkCipher.isAvailable();
    }

    /**
     * Is this suite supported by the specified protocol version?
     */
    boolean isSupportedBy(ProtocolVersion version) {
        // Versions are compared by their numeric value: at or above MIN_FOR_AES every suite
        // passes; below it only suites whose cipher is neither AES constant pass.
        if (version.value >= ProtocolVersion.MIN_FOR_AES.value) {
            return true;
        } else if  (bulkCipher != CIPHER_AES_128 && bulkCipher != CIPHER_AES_256) {
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(Object suite) {
        // Subtracts this priority from the other, so higher priority sorts first; comparing the
        // 830 suite with the 828 suite gives 828 - 830 = -2, placing 830 first. Passing a
        // non-CipherSuite throws ClassCastException.
        return ((CipherSuite) suite).priority - this.priority;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @return the suite named <code>name</code>.
     * @throws IllegalArgumentException if the name is invalid
     */
    static CipherSuite forName(String name) {
        if (name == null) {
            // A null name is rejected with IllegalArgumentException, not left to fail inside the
            // map lookup.
            throw new IllegalArgumentException(strings[12]);
        }

        // A name starting with the prefix in strings[10] has its first three characters replaced
        // by strings[13] before lookup, so both spellings resolve to one entry.
        if (name.startsWith(strings[10])) {
            name = strings[13] + name.substring(3);
        }

        CipherSuite s = (CipherSuite) BY_NAME.get(name);
        // Unknown names and names whose suite is not in BY_NAME both end in the same exception.
        if ((s == null) || !s.supported) {
            String msg = "";
            // Queries ApprovedOnly at call time, whereas the supported flags used the value
            // captured at class initialization.
            if (ApprovedOnly.isEnabled()) msg = strings[9];
            throw new IllegalArgumentException(strings[11] + name + msg);
        }
        return s;
    }

    /**
     * @return the suite identified by the given bytes. It is always possible
     *         to discover the name from the returned cipher suite instance.
     */
    static CipherSuite fromBytes(int byte1, int byte2) {
        // Masking turns negative byte values into 0..255; fromBytes(-1, -2) gives 255 and 254, so
        // code = (255 << 8) | 254 = 65278.
        int unsigned1 = byte1 & 0xff;
        int unsigned2 = byte2 & 0xff;

        int code = (unsigned1 << 8) | unsigned2;
        CipherSuite suite = (CipherSuite) BY_ID.get(new Integer(code));
        if (suite == null) {
            String s1 = Integer.toString(unsigned1, 16);
            String s2 = Integer.toString(unsigned2, 16);
            // The placeholder is returned but not stored in BY_ID, so each call for an unknown
            // code builds a new instance, and equal codes may yield distinct objects.
            suite = new CipherSuite(strings[7] + s1 + strings[8] + s2, code);
        }
        return suite;
    }

    /**
     * All supported cipher suites.
     */
    static Collection getAll() {
        // Returns the values view of BY_NAME in HashMap order, not priority order; callers needing
        // preference order must sort using compareTo.
        return BY_NAME.values();
    }

    /**
     * Register a cipher suite for use.
     */
    private static void register(String name,int code, int priority, KeyExchange keyExchange,
            BulkCipher bulkCipher, boolean policyAllowed, boolean approved) {
        CipherSuite suite = new CipherSuite(name, code, priority, keyExchange, bulkCipher,
                policyAllowed, approved);
        // A duplicate code throws RuntimeException; since register only runs from the static
        // block, that aborts class initialization.
        if (BY_ID.put(new Integer(code), suite) != null) {
            throw new RuntimeException(strings[5] + code + strings[6] + name);
        }
        // Unsupported suites stay reachable by code through BY_ID but are kept out of BY_NAME,
        // which is why forName and getAll only see supported ones.
        if (suite.supported && BY_NAME.put(name, suite) != null) {
            throw new RuntimeException(strings[5] + code + strings[6] + name);
        }
    }

    /**
     * Register a cipher suite name for which no implementation is available.
     */
    private static void registerId(String name, int code) {
        CipherSuite suite = new CipherSuite(name, code);
        if (BY_ID.put(new Integer(code), suite) != null) {
            throw new RuntimeException(strings[5] + code + strings[6] + name);
        }
    }

    /**
     * Returns the array unchanged unless it holds exactly one character, in which case that
     * character is XORed with 0x1a; the loop body returns or falls through on its first pass.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x1a;
        return chars;
    }

    /**
     * XORs each character in place with a key picked by index mod 5 from the cycle 34, 4, 47, 114,
     * 26; index 7 gives 7 % 5 = 2, key 47. Applied to a one-character result of decodeChars, the
     * net XOR is 0x1a ^ 34 = 56. The result is interned, so equal results share one String.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * MAC algorithm.
     */
    static final class MacAlgorithm {
        final String name;
        final int keyLength;
        final int hashLength;
        final int blockSize;

        MacAlgorithm(String name, int keyLength, int hashLength, int blockSize) {
            this.name = name;
            this.keyLength = keyLength;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        /**
         * Builds a new MacInstance for each call, bound to this algorithm, the given protocol
         * version and key; NoSuchAlgorithmException from it propagates.
         */
        MacInstance createMac(ProtocolVersion protocolVersion, byte[] macKey) throws NoSuchAlgorithmException {
            return new MacInstance(this, protocolVersion, macKey);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Bulk cipher.
     */
    static final class BulkCipher {
        /**
         * Filled by decode when BulkCipher is initialized; checkAvailable uses all three entries.
         */
        private static final String strings[] = {decode(""), decode(""), decode("")};

        /**
         * Maps each BulkCipher to its probe result. There is no equals or hashCode override, so
         * entries are keyed by identity, and access is guarded by the class lock through the
         * synchronized methods.
         */
        private static final Map cache = new HashMap(8);

        /**
         * algorithm name
         */
        final String name;

        /**
         * key length in bytes
         */
        final int keyLength;

        /**
         * Size of the all-zero key that checkAvailable passes to its trial cipher.
         */
        final int expandedKeyLength;
        final int ivLength;
        final boolean explicitIv;

        /**
         * is this cipher allowed at all?
         */
        final boolean exportable;

        /**
         * This form marks the cipher as using an explicit IV of the given length.
         */
        BulkCipher(String name, int keyLength, int ivLength, int expandedKeyLength, boolean exportable) {
            this.name = name;
            this.keyLength = keyLength;
            this.expandedKeyLength = expandedKeyLength;
            this.exportable = exportable;
            this.ivLength = ivLength;
            this.explicitIv = true;
        }

        /**
         * This form sets no explicit IV and sets ivLength equal to keyLength.
         */
        BulkCipher(String name, int keyLength, int expandedKeyLength, boolean exportable) {
            this.name = name;
            this.keyLength = keyLength;
            this.expandedKeyLength = expandedKeyLength;
            this.exportable = exportable;
            this.ivLength = keyLength;
            this.explicitIv = false;
        }

        SessionCipher newCipher(ProtocolVersion version, byte[] key, byte[] iv ,boolean encrypt)
                throws NoSuchAlgorithmException {
            return SessionCipher.newInstance(version, this, key, iv, encrypt);
        }

        /**
         * A non-exportable cipher is never available; only CIPHER_AES_256 is actually probed, and
         * every other exportable cipher reports true without a check.
         */
        boolean isAvailable() {
            if (!exportable) {
                return false;
            }

            if (this == CipherConstants.CIPHER_AES_256) {
                return checkAvailable(this);
            }

            return true;
        }

        static synchronized void ensureLoaded() {
        }

        /**
         * Tests once per cipher whether an instance can be created and caches the result.
         */
        private static synchronized boolean checkAvailable(BulkCipher cipher) {
            // A cached Boolean means an earlier probe finished, so repeated calls skip both the
            // policy query and the trial cipher.
            Boolean enabled = (Boolean) cache.get(cipher);
            SessionCipher c = null;
            if (enabled == null) {
                // Bytes to bits, e.g. keyLength 32 gives 256; only lengths above 128 with a name
                // matching strings[0] ignoring case go to the policy check.
                int actualLength = cipher.keyLength * 8;
                if (actualLength > 128 && cipher.name.equalsIgnoreCase(strings[0])) {
                    // keys above 128 bits need a policy that allows them
                    try {
                        // If the maximum allowed key length reported for strings[2] is below the
                        // needed bits, or the query throws, the cipher is marked unavailable
                        // without building a trial cipher.
                        if (Cipher.getMaxAllowedKeyLength(strings[2]) < actualLength) {
                            enabled = Boolean.FALSE;
                        }
                    } catch (Exception e) {
                        enabled = Boolean.FALSE;
                    }
                }

                if (enabled == null) {
                    try {
                        // Zero-filled IV and key sized from the cipher's own fields; only whether
                        // construction succeeds matters, not the key material.
                        byte[] iv = new byte[cipher.ivLength];
                        byte[] key = new byte[cipher.expandedKeyLength];
                        c = cipher.newCipher(ProtocolVersion.DEFAULT, key, iv, true);
                        enabled = Boolean.TRUE;
                    } catch (NoSuchAlgorithmException e) {
                        // Only NoSuchAlgorithmException is caught; any other exception leaves the
                        // method before caching, so the next call probes again.
                        enabled = Boolean.FALSE;
                    }
                    if (c != null) {
                        // Runs the new cipher once on a fixed sample using the platform default
                        // charset and discards the output; an exception here also escapes before
                        // the result is cached.
                        c.process(strings[1].getBytes());
                    }
                }
                cache.put(cipher, enabled);
            }
            return enabled.booleanValue();
        }

        // XOR-decodes a string literal of this class.
        private static String decode(String s) {
            // Uses its own key cycle, 51, 50, 102, 77, 96, by index mod 5; XOR with the same cycle
            // is its own inverse, so applying it twice restores the input.
            char[] chars = s.toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 51;
                        break;
                    case 1:
                        key = 50;
                        break;
                    case 2:
                        key = 102;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            return new String(chars).intern();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class KeyExchange {
        final String name;
        /**
         * Passed into the supported flag: a suite whose key exchange has signed false is never
         * supported.
         */
        final boolean signed;

        KeyExchange(String name, boolean signed) {
            this.name = name;
            this.signed = signed;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
