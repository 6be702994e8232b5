/*
 * Builds the keyed JCA Mac for one MAC algorithm and chooses the MAC family by protocol version.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.jsse2.CipherSuite.MacAlgorithm;

/**
 * A keyed MAC for a MAC algorithm: the SSL 3.0 MAC below TLS 1.0, HMAC from TLS 1.0 on.
 */
final class MacInstance {
    /**
     * null for MAC_NULL
     */
    final Mac mac;

    MacInstance(MacAlgorithm algorithm, ProtocolVersion version, byte[] macKey) throws NoSuchAlgorithmException {
        if (algorithm == CipherConstants.MAC_NULL) {
            mac = null;
            return;
        }
        // SSL30 (768) is below TLS10 (769), so MAC_MD5 gives SslMacMD5 under SSL30 and HmacMD5
        // from TLS10 on.
        String name = (version.value < ProtocolVersion.TLS10.value ? "SslMac" : "Hmac") + algorithm.name;
        mac = Mac.getInstance(name);
        try {
            mac.init(new SecretKeySpec(macKey, name));
        } catch (GeneralSecurityException e) {
            // Key errors from init surface as NoSuchAlgorithmException naming the JCA algorithm,
            // the same type an unknown name throws.
            throw new NoSuchAlgorithmException(name, e);
        }
    }
}
