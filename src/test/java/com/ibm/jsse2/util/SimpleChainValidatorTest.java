/*
 * Builds a three-level EC chain once with BouncyCastle: the root is self-signed, the CA is signed
 * by the root and the leaf by the CA. Each test validates with only the root trusted, changes one
 * property of one certificate and expects the matching ChainValidationException reason. Helpers
 * build certificates with validity counted in days from now and with critical CA and key usage
 * extensions; CertUsageCheckerTest reuses them. The last test probes hasNetscapeUsage on both
 * platform certificates and X509CertImpl.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.security.x509.X509CertImpl;

class SimpleChainValidatorTest {
    private static final long DAY = 86_400_000L;
    /**
     * Incremented before each use, so every certificate built in a run gets a distinct serial
     * number, starting at 1.
     */
    private static long serial;
    /**
     * Shared across tests and set once by makeChain before any test runs; no test replaces them.
     */
    static KeyPair rootKeys, caKeys, leafKeys;
    static X509Certificate root, ca, leaf;

    @BeforeAll
    static void makeChain() throws Exception {
        rootKeys = keys();
        caKeys = keys();
        leafKeys = keys();
        // Root and CA both carry basic constraints without a path length limit and keyCertSign;
        // the leaf has no extensions. All three are valid from yesterday to tomorrow.
        root = cert("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), -1, 1, ca(-1), caUsage());
        ca = cert("CN=CA", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), -1, 1, ca(-1), caUsage());
        leaf = cert("CN=Leaf", leafKeys.getPublic(), "CN=CA", caKeys.getPrivate(), -1, 1);
    }

    static KeyPair keys() throws Exception {
        // EC keys of the provider's default size, to match the SHA256withECDSA signatures that
        // cert makes.
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    /** A platform certificate, valid from fromDay to toDay counted from now. */
    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, int fromDay,
            int toDay, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        // DAY is long, so fromDay * DAY is computed in long arithmetic: a fromDay of -1 means now
        // minus 86,400,000 ms.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(++serial), new Date(now + fromDay * DAY), new Date(now + toDay * DAY),
                new X500Name(subject), key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    static Extension ca(int pathLength) throws Exception {
        // A negative pathLength marks a CA with no path length limit. A pathLength of 0 lets the
        // CA sign only end-entity certificates, not further CAs.
        BasicConstraints constraints = pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength);
        // Marked critical, as the key usage extension below is too.
        return new Extension(Extension.basicConstraints, true, constraints.getEncoded());
    }

    static Extension caUsage() throws Exception {
        return usage(KeyUsage.keyCertSign);
    }

    static Extension usage(int bits) throws Exception {
        return new Extension(Extension.keyUsage, true, new KeyUsage(bits).getEncoded());
    }

    private static SimpleChainValidator validator(X509Certificate... trusted) {
        return new SimpleChainValidator("test", Arrays.asList(trusted));
    }

    private static void assertRefused(int reason, X509Certificate... chain) {
        ChainValidationException e = assertThrows(ChainValidationException.class,
                () -> validator(root).validate(chain, null, null));
        // The exception message serves as the failure message, so a wrong reason shows which check
        // fired.
        assertEquals(reason, e.reason, e.getMessage());
    }

    @Test
    void validatesChainWhoseRootIsTrusted() throws Exception {
        X509Certificate[] chain = {leaf, ca, root};
        SimpleChainValidator validator = validator(root);
        // A chain that already ends in a trusted certificate must come back as the same array
        // object.
        assertSame(chain, validator.validate(chain, null, null));
        assertEquals(List.of(root), validator.getCertificates());
    }

    @Test
    void completesChainFromTrustedCertificates() throws Exception {
        X509Certificate[] chain = {leaf, ca};
        // The missing root is appended from the trusted certificates, which gives a new
        // three-element array.
        assertArrayEquals(new X509Certificate[] {leaf, ca, root}, validator(root).validate(chain, null, null));
    }

    @Test
    void refusesCertificateOutsideItsValidity() throws Exception {
        PublicKey key = leafKeys.getPublic();
        PrivateKey signer = rootKeys.getPrivate();
        // The root signs the leaf directly here, so only the dates are at fault: days -2 to -1
        // have ended, and days 1 to 2 have not begun.
        assertRefused(ChainValidationException.CERT_EXPIRED, cert("CN=Leaf", key, "CN=Root", signer, -2, -1), root);
        assertRefused(ChainValidationException.CERT_NOT_YET_VALID, cert("CN=Leaf", key, "CN=Root", signer, 1, 2), root);
    }

    @Test
    void refusesBrokenLink() throws Exception {
        PublicKey key = leafKeys.getPublic();
        // Signed with the root's key, so the signature alone would verify, but the issuer name
        // CN=Other does not match the root's subject.
        assertRefused(ChainValidationException.ISSUER_MISMATCH,
                cert("CN=Leaf", key, "CN=Other", rootKeys.getPrivate(), -1, 1), root);
        // Names the root as issuer but is signed with the leaf's own key, so the name matches and
        // only the signature fails.
        assertRefused(ChainValidationException.SIGNATURE_INVALID,
                cert("CN=Leaf", key, "CN=Root", leafKeys.getPrivate(), -1, 1), root);
    }

    @Test
    void refusesIssuerThatMayNotIssue() throws Exception {
        PublicKey key = caKeys.getPublic();
        PrivateKey signer = rootKeys.getPrivate();
        // Has keyCertSign but no basic constraints, so it is not a CA.
        X509Certificate notCa = cert("CN=CA", key, "CN=Root", signer, -1, 1, caUsage());
        assertRefused(ChainValidationException.EXTENSION_CHECK_FAILED, leaf, notCa, root);

        // A CA whose key usage lacks keyCertSign.
        X509Certificate noKeyCertSign = cert("CN=CA", key, "CN=Root", signer, -1, 1, ca(-1),
                usage(KeyUsage.digitalSignature));
        assertRefused(ChainValidationException.EXTENSION_CHECK_FAILED, leaf, noKeyCertSign, root);

        // CN=Top may have no CA below it, but CN=CA stands between it and the leaf
        KeyPair topKeys = keys();
        X509Certificate top = cert("CN=Top", topKeys.getPublic(), "CN=Root", signer, -1, 1, ca(0), caUsage());
        X509Certificate below = cert("CN=CA", key, "CN=Top", topKeys.getPrivate(), -1, 1, ca(-1), caUsage());
        assertRefused(ChainValidationException.EXTENSION_CHECK_FAILED, leaf, below, top, root);
    }

    @Test
    void refusesChainWithoutTrustedCertificate() throws Exception {
        // a trusted certificate of the issuer's name but another key does not complete the chain
        X509Certificate otherRoot = cert("CN=Root", keys().getPublic(), "CN=Root", rootKeys.getPrivate(), -1, 1);
        ChainValidationException e = assertThrows(ChainValidationException.class,
                () -> validator(otherRoot).validate(new X509Certificate[] {leaf, ca}, null, null));
        // The reason must be NO_TRUSTED_CERT, not SIGNATURE_INVALID.
        assertEquals(ChainValidationException.NO_TRUSTED_CERT, e.reason);
        // A lone leaf whose issuer, CN=CA, is neither in the chain nor trusted.
        assertRefused(ChainValidationException.NO_TRUSTED_CERT, leaf);

        CertificateException empty = assertThrows(CertificateException.class,
                () -> validator(root).validate(new X509Certificate[0], null, null));
        // An empty chain fails with a plain CertificateException, not a ChainValidationException,
        // so it carries no reason code.
        assertFalse(empty instanceof ChainValidationException);
    }

    @Test
    void tellsNetscapeUsage() throws Exception {
        // A non-critical Netscape cert type extension with only the sslServer bit set.
        Extension sslServer = new Extension(MiscObjectIdentifiers.netscapeCertType, false,
                new NetscapeCertType(NetscapeCertType.sslServer).getEncoded());
        X509Certificate server = cert("CN=Leaf", leafKeys.getPublic(), "CN=CA", caKeys.getPrivate(), -1, 1, sslServer);
        // Parsed again from the encoded bytes as an X509CertImpl, whose Netscape extension
        // hasNetscapeUsage reads.
        X509CertImpl serverImpl = new X509CertImpl(server.getEncoded());
        assertTrue(SimpleChainValidator.hasNetscapeUsage(serverImpl, "ssl_server"));
        assertFalse(SimpleChainValidator.hasNetscapeUsage(serverImpl, "ssl_client"));
        // The leaf from makeChain has no Netscape extension, so any usage is allowed.
        assertTrue(SimpleChainValidator.hasNetscapeUsage(new X509CertImpl(leaf.getEncoded()), "ssl_client"));
        // a usage that names no cert-type bit, like the hidden ones, fails to read the extension
        assertFalse(SimpleChainValidator.hasNetscapeUsage(serverImpl, ""));

        // a platform certificate's extension is looked up under the hidden OID, empty in this
        // source, so it is never found and any usage is allowed
        assertTrue(SimpleChainValidator.hasNetscapeUsage(server, "ssl_client"));
    }
}
