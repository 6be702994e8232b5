/*
 * Carries a numeric reason code and a message built from the code's fixed wording, optional text
 * and the certificate's subject. Tests and callers read the reason field to tell failures apart.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain failed validation. The message tells the reason in words,
 * the text given with it where there is one, and the subject of the certificate.
 */
public class ChainValidationException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /** The reason is the given text. */
    public static final int REASON = 0;
    public static final int CERT_EXPIRED = 1;
    public static final int CERT_NOT_YET_VALID = 2;
    public static final int ISSUER_MISMATCH = 3;
    public static final int SIGNATURE_INVALID = 4;
    public static final int EXTENSION_CHECK_FAILED = 5;
    public static final int NO_TRUSTED_CERT = 6;

    /**
     * The reason constants index this array, so each constant must equal the position of its
     * wording here. A code outside 0 to 6 makes the constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] reasons = {"certificate rejected", "certificate expired",
            "certificate not yet valid", "issuer name does not match", "signature invalid",
            "extension check failed", "no trusted certificate found"};

    final int reason;

    public ChainValidationException(int reason) {
        this(null, reason, null);
    }

    public ChainValidationException(int reason, X509Certificate cert) {
        this(null, reason, cert);
    }

    public ChainValidationException(int reason, X509Certificate cert, Throwable cause) {
        this(null, reason, cert);
        // initCause succeeds here because the chained constructor sets no cause; a second call
        // would throw IllegalStateException.
        initCause(cause);
    }

    public ChainValidationException(String text, int reason, X509Certificate cert) {
        // For CERT_EXPIRED, the text "late" and a certificate for CN=Leaf, this gives "certificate
        // expired: late (subject: CN=Leaf)". Null or empty text adds nothing.
        super(reasons[reason] + (text == null || text.isEmpty() ? "" : ": " + text)
                + (cert == null ? "" : " (subject: " + cert.getSubjectX500Principal() + ")"));
        this.reason = reason;
    }
}
