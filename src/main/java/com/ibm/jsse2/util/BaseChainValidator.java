/*
 * Holds what every chain validator shares: the usage to check, the alias the validator was given,
 * and an optional validation time. Subclasses supply the trusted certificates and the validation
 * itself.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the certificate chain validators.
 */
public abstract class BaseChainValidator {
    /**
     * One shared zero-length chain, usable wherever an empty array is needed without allocating a
     * new one.
     */
    static final X509Certificate[] emptyChain = new X509Certificate[0];

    /**
     * The usage that the validator checks the certificates for.
     */
    final String certUsage;

    /**
     * The alias that the validator's creator gave it.
     */
    final String alias;

    /**
     * The time to validate at; null for the current time.
     */
    Date checkDate;

    /**
     * The constructor is package-private, so only validators in this package can extend the class.
     */
    BaseChainValidator(String certUsage, String alias) {
        this.certUsage = certUsage;
        this.alias = alias;
    }

    /**
     * @return the trusted certificates.
     */
    public abstract Collection getCertificates();

    /**
     * @return the validated chain, leaf certificate first.
     */
    abstract X509Certificate[] validate(X509Certificate[] certs, Collection authType, Object params)
            throws CertificateException;
}
