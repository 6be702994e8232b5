/*
 * Loads trusted certificates and a chain from the two files named on the command line, and
 * validates the chain with SimpleChainValidator. It then prints the subject of each certificate in
 * the returned chain, which can be longer than the input when trusted certificates complete it. A
 * validation failure prints its message and exits with status 1. Other certificate or file errors
 * leave main as exceptions.
 */
package com.ibm.jsse2.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Example: validates a certificate chain against trusted certificates.
 * Usage: ValidateChain trusted.pem chain.pem (the chain leaf first)
 */
public class ValidateChain {
    public static void main(String[] args) throws IOException, CertificateException {
        Collection trusted = read(args[0]);
        X509Certificate[] chain = (X509Certificate[]) read(args[1]).toArray(new X509Certificate[0]);
        SimpleChainValidator validator = new SimpleChainValidator("example", trusted);
        try {
            X509Certificate[] validated = validator.validate(chain, null, null);
            for (int i = 0; i < validated.length; i++) {
                System.out.println(validated[i].getSubjectX500Principal());
            }
        } catch (ChainValidationException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    private static Collection read(String file) throws IOException, CertificateException {
        try (InputStream in = new FileInputStream(file)) {
            // Reads every certificate in the file, PEM or DER, in file order, so the chain file
            // must hold the leaf first.
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }
}
