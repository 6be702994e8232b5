/*
 * Defines the shared building blocks that cipher suites combine. Code elsewhere compares against
 * these constants by identity, as SessionCipher does with CIPHER_NULL and MacInstance does with
 * MAC_NULL.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.CipherSuite.MacAlgorithm;

/**
 * Key exchanges, bulk ciphers and MAC algorithms that cipher suites are made of.
 */
interface CipherConstants {
    // signed: the key exchange authenticates the server
    KeyExchange KEY_NULL = new KeyExchange("NULL", false);
    KeyExchange KEY_RSA = new KeyExchange("RSA", true);
    KeyExchange KEY_RSA_EXPORT = new KeyExchange("RSA_EXPORT", true);
    KeyExchange KEY_DHE_RSA = new KeyExchange("DHE_RSA", true);
    KeyExchange KEY_DHE_DSS = new KeyExchange("DHE_DSS", true);
    KeyExchange KEY_DH_ANON = new KeyExchange("DH_anon", false);
    KeyExchange KEY_KRB5 = new KeyExchange("KRB5", true);
    KeyExchange KEY_KRB5_EXPORT = new KeyExchange("KRB5_EXPORT", true);

    // stream ciphers: name, key bytes, key bytes of the JCA cipher, exportable
    BulkCipher CIPHER_NULL = new BulkCipher("NULL", 0, 0, false);
    /**
     * The 40-bit export variant has the same name, RC4, as the 128-bit one. It differs only in its
     * 5 key bytes, against 16 for the JCA key.
     */
    BulkCipher CIPHER_RC4_40 = new BulkCipher("RC4", 5, 16, true);
    BulkCipher CIPHER_RC4_128 = new BulkCipher("RC4", 16, 16, true);

    // block ciphers: name, key bytes, block size, key bytes of the JCA cipher, exportable
    BulkCipher CIPHER_RC2_40 = new BulkCipher("RC2", 5, 8, 16, true);
    BulkCipher CIPHER_DES_40 = new BulkCipher("DES", 5, 8, 8, true);
    BulkCipher CIPHER_DES = new BulkCipher("DES", 8, 8, 8, true);
    BulkCipher CIPHER_3DES = new BulkCipher("DESede", 24, 8, 24, true);
    /**
     * AES-128 and AES-256 share the JCA name AES and differ only in key length, 16 bytes against
     * 32; both use a 16-byte block.
     */
    BulkCipher CIPHER_AES_128 = new BulkCipher("AES", 16, 16, 16, true);
    BulkCipher CIPHER_AES_256 = new BulkCipher("AES", 32, 16, 32, true);

    // name (as in the JCA MAC names), key length, hash length, block size
    MacAlgorithm MAC_NULL = new MacAlgorithm("NULL", 0, 0, 0);
    MacAlgorithm MAC_MD5 = new MacAlgorithm("MD5", 16, 16, 64);
    /**
     * MacInstance appends the name SHA1 to SslMac or Hmac, giving SslMacSHA1 or HmacSHA1; the key
     * and the hash are both 20 bytes.
     */
    MacAlgorithm MAC_SHA = new MacAlgorithm("SHA1", 20, 20, 64);
}
