/*
 * Builds the bulk cipher for one direction from a BulkCipher, a key and an IV, then passes record
 * data through it one call at a time. CIPHER_NULL yields a pass-through that returns its input
 * unchanged.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.jsse2.CipherSuite.BulkCipher;

/**
 * The bulk cipher of one direction of a session: a JCA cipher keyed for
 * encryption or decryption, CBC without padding for block ciphers.
 */
final class SessionCipher {
    /**
     * null for CIPHER_NULL
     */
    private final Cipher cipher;

    private SessionCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    static SessionCipher newInstance(ProtocolVersion version, BulkCipher bulkCipher, byte[] key, byte[] iv,
            boolean encrypt) throws NoSuchAlgorithmException {
        if (bulkCipher == CipherConstants.CIPHER_NULL) {
            return new SessionCipher(null);
        }
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec keySpec = new SecretKeySpec(key, bulkCipher.name);
        try {
            Cipher cipher;
            // Ciphers with an explicit IV get CBC with no padding, so callers must supply whole
            // blocks. The others, such as RC4, use the provider's default transformation for the
            // name.
            if (bulkCipher.explicitIv) {
                cipher = Cipher.getInstance(bulkCipher.name + "/CBC/NoPadding");
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            } else {
                cipher = Cipher.getInstance(bulkCipher.name);
                cipher.init(mode, keySpec);
            }
            return new SessionCipher(cipher);
        } catch (GeneralSecurityException e) {
            // Failures to find or key the cipher, including a key or IV of the wrong length, all
            // surface as NoSuchAlgorithmException.
            throw new NoSuchAlgorithmException(bulkCipher.name, e);
        }
    }

    /**
     * Encrypts or decrypts the next bytes of the session.
     */
    byte[] process(byte[] data) {
        // update keeps the cipher's state between calls, so the keystream or the CBC chain
        // continues across records. A block cipher given 20 bytes returns 16 and holds 4; it
        // returns null when no whole block is ready.
        return cipher == null ? data : cipher.update(data);
    }
}
