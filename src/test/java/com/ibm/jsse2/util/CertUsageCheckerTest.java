/*
 * Checks CertUsageChecker.of against a self-signed certificate whose key usage allows only CRL
 * signing.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertUsageCheckerTest {
    // a certificate that allows neither signatures nor key exchange
    private static X509Certificate certificate() throws Exception {
        KeyPair keys = SimpleChainValidatorTest.keys();
        return SimpleChainValidatorTest.cert("CN=Leaf", keys.getPublic(), "CN=Leaf", keys.getPrivate(), -1, 1,
                SimpleChainValidatorTest.usage(KeyUsage.cRLSign));
    }

    @Test
    void emptyUsagePutsNoConstraint() throws Exception {
        // Passes only if checkUsage returns normally, despite the certificate's restrictive key
        // usage.
        CertUsageChecker.of("server", "").checkUsage(certificate(), "RSA");
    }

    @Test
    void refusesUnknownUsage() throws Exception {
        X509Certificate certificate = certificate();
        // With the usage ssl_server, the same certificate must be refused with a
        // CertificateException or a subclass of it.
        assertThrows(CertificateException.class,
                () -> CertUsageChecker.of("server", "ssl_server").checkUsage(certificate, "RSA"));
    }
}
