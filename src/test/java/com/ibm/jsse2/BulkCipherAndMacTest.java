/*
 * Checks that the bulk cipher and MAC constants build working JCA objects. Ciphers must round-trip
 * data, and each MAC must match a Mac made directly from the expected JCA name with the same key.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.MacAlgorithm;

class BulkCipherAndMacTest {
    /**
     * 32 bytes, exactly two AES blocks, so a CBC update without padding returns all of it at once.
     */
    private static final byte[] DATA = "two blocks of sixteen bytes each".getBytes();

    private static byte[] filled(int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 7);
        return bytes;
    }

    private static void assertRoundTrip(BulkCipher cipher) throws Exception {
        // Key and IV are filled with sevens to the lengths the constant reports, so a wrong length
        // in the constant fails here.
        byte[] key = filled(cipher.expandedKeyLength);
        byte[] iv = filled(cipher.ivLength);
        byte[] encrypted = cipher.newCipher(ProtocolVersion.DEFAULT, key, iv, true).process(DATA);
        // Guards against a pass-through: encryption must change the data, and then decryption with
        // a fresh cipher of the same key and IV must restore it.
        assertFalse(Arrays.equals(DATA, encrypted));
        assertArrayEquals(DATA, cipher.newCipher(ProtocolVersion.DEFAULT, key, iv, false).process(encrypted));
    }

    @Test
    void decryptsWhatItEncrypts() throws Exception {
        assertRoundTrip(CipherConstants.CIPHER_AES_128);
        assertRoundTrip(CipherConstants.CIPHER_RC4_128);
        // The null cipher must return the very same array and needs neither key nor IV.
        assertSame(DATA, CipherConstants.CIPHER_NULL.newCipher(ProtocolVersion.DEFAULT, null, null, true).process(DATA));
    }

    /**
     * Passes only if the mismatched lengths make newCipher throw NoSuchAlgorithmException rather
     * than any other exception.
     */
    @Test
    void refusesKeyThatCipherCannotTake() {
        // an AES-256 key in the IV's place and the IV in the key's
        assertThrows(NoSuchAlgorithmException.class,
                () -> CipherConstants.CIPHER_AES_256.newCipher(ProtocolVersion.DEFAULT, new byte[16], new byte[32], true));
    }

    @Test
    void tellsAvailability() {
        assertTrue(CipherConstants.CIPHER_AES_256.isAvailable());
        // The null cipher counts as unavailable, although it needs no JCA support.
        assertFalse(CipherConstants.CIPHER_NULL.isAvailable());
    }

    private static void assertMac(String jcaName, MacAlgorithm algorithm, ProtocolVersion version) throws Exception {
        byte[] key = filled(algorithm.keyLength);
        Mac expected = Mac.getInstance(jcaName);
        expected.init(new SecretKeySpec(key, jcaName));
        Mac mac = algorithm.createMac(version, key).mac;
        // Also pins the hash lengths: 16 bytes for MD5 and 20 for SHA1.
        assertEquals(algorithm.hashLength, mac.getMacLength());
        assertArrayEquals(expected.doFinal(DATA), mac.doFinal(DATA));
    }

    @Test
    void createsSslMacBelowTls10AndHmacFromIt() throws Exception {
        assertMac("SslMacMD5", CipherConstants.MAC_MD5, ProtocolVersion.SSL30);
        assertMac("SslMacSHA1", CipherConstants.MAC_SHA, ProtocolVersion.SSL30);
        assertMac("HmacMD5", CipherConstants.MAC_MD5, ProtocolVersion.TLS10);
        assertMac("HmacSHA1", CipherConstants.MAC_SHA, ProtocolVersion.TLS10);
        // MAC_NULL needs no key and leaves mac null.
        assertNull(CipherConstants.MAC_NULL.createMac(ProtocolVersion.TLS10, null).mac);
    }
}
