package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Chain Validator that just finds certs and checks that the certs are
 * within the currently valid date range. It builds from the end (leaf) certificate
 * up the chain.
 * It verifies the chain by using the public keys.
 * For the CA certificates in the chain it checks the basicConstraints,
 * keyUsage and netscapeCertType extensions.
 */
public final class SimpleChainValidator extends BaseChainValidator {
    
    // OIDs of the checked cert extensions
    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String anyPolicyOid;
    
    
    // Description for extension netscapeCertType
    // keys for bits
    private static final String sslClientUsage;
    private static final String sslCaUsage;
    
    private static final Debug debug;

    static final ObjectIdentifier netscapeCertTypeId;

    /**
     * The trusted certificates.
     */
    private Collection certificates;
    /**
     * Mapping from subject name to list of trusted certificates. Used
     * to find next certificate for building of chain.
     */
    private Map certsBySubject;
    
    /**
     * Construct a new SimpleChainValidator.
     *
     * @param alias passed on to the base validator.
     * @param certificates Collection of trusted certificates.
     */
    SimpleChainValidator(String alias, Collection certificates) {
        super(strings[3], alias);
        this.certificates = certificates;
        // pre compute valid subjects from root CA list
        certsBySubject = new HashMap();
        Iterator it = certificates.iterator();
        while (it.hasNext()) {
            X509Certificate cert = (X509Certificate) it.next();
            X500Principal subject = cert.getSubjectX500Principal();
            Collection l = (Collection)certsBySubject.get(subject);
            if (l == null) {
                l = new ArrayList(2);
                certsBySubject.put(subject, l);
            }
            l.add(cert);
        }
    }
    
    @Override
    public Collection getCertificates() {
        return certificates;
    }
   
    /**
     * Validate a certificate chain using the public keys and expiration dates.
     *
     * @param certs the certificate chain to validate
     * @param authType not used by this validator
     * @param params not used by this validator
     *
     * @return the certificate chain constructed during the validation, with
     *         the leaf certificate first.
     *
     * @throws CertificateException in case of validation errors
     *
     * @see com.ibm.jsse2.util.ChainValidationException
     */
    @Override
    X509Certificate[] validate(X509Certificate[] certs, Collection authType, Object params) throws CertificateException {

        if ((certs == null) || (certs.length == 0)) {
        	throw new CertificateException(strings[0]);
        }        
        Date validationDate = (checkDate == null) ? new Date() : checkDate;
        
        X509Certificate[] trustedCerts = buildPath(certs, validationDate);
                 
        // starting at second to last certificate. The first cert in trustedCerts is
        // the leaf certificate FYI
        for (int position = trustedCerts.length - 2; position >= 0; position--) {
            X509Certificate issuer = trustedCerts[position + 1];
            X509Certificate subject = trustedCerts[position];
                
            // check expiration date
            try {
                subject.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.CERT_EXPIRED, subject);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.CERT_NOT_YET_VALID, subject);
            }
                
            // check for name chaining
            if (!subject.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, subject);
            }

            // check for signature
            try {
                subject.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.SIGNATURE_INVALID, subject, e);
            }
                
            // check for CA specific extensions (the leaf certificate is not checked)
            if (position != 0) {
                checkExtensions(subject, position);
            }
        }
            
        // Check the last certificate, which the loop above doesn't check
        int rcIndex = trustedCerts.length - 1;
        X509Certificate rootCert = trustedCerts[rcIndex];

        try {
            rootCert.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.CERT_EXPIRED, rootCert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.CERT_NOT_YET_VALID, rootCert);
        }
            
        // check the extensions of the last certificate if it is a v3 certificate
        // and not the only one of the chain
        if (rcIndex != 0 && rootCert.getVersion() == 3) {
            checkExtensions(rootCert, rcIndex);
        }
        return trustedCerts;
    }
    
    
    
    /**
     * Check the extensions part of the cert
     * @param cert the cert to check
     * @param certPos position of the certificate. 0 means end certificate's, 1 issuer's of end cert's and so forth.
     * @throws CertificateException for any validation failure
     */
    private void checkExtensions(X509Certificate cert, int certPos) throws CertificateException {
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            criticalExtensions = Collections.EMPTY_SET;
        }
        // Certificate is CA certificate
        // check basic constraints
        checkBasicConstraints(cert, criticalExtensions, certPos);
        
        // check key usage
        checkKeyUsage(cert, criticalExtensions);
        
        // check netscape cert type
        checkNetscapeCertType(cert, criticalExtensions);        
    }
    
    /*
     * Check the Netscape certificate type extension according to the
     * configured usage.
     */
    private void checkNetscapeCertType(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        if (certUsage.equals(strings[18])) {
            // do not check anything, cert is trusted
        }  else if (certUsage.equals(strings[17]) || certUsage.equals(strings[16])) {
            // Cert is client certificate, only check cetype
            if (!hasNetscapeUsage(cert, sslClientUsage)) {
                throw new ChainValidationException(strings[15], ChainValidationException.EXTENSION_CHECK_FAILED, cert);
            } else {
                criticalExtensions.remove(netscapeCertTypeOid);
            }
        } else if (certUsage.equals(strings[14]) || certUsage.equals(strings[13])) {
            // Cert is CA certificate, check type
            if (!hasNetscapeUsage(cert, sslCaUsage)) {
                throw new ChainValidationException(strings[12], ChainValidationException.EXTENSION_CHECK_FAILED, cert);
            } else {
                criticalExtensions.remove(netscapeCertTypeOid);
            }
        } else {
            throw new CertificateException(strings[11] + certUsage);
        }
    }
    
    /*
     * Check if the given certificate has the given netscape usage
     * @param cert a certificate
     * @param usage a usage bit such as SSLServer, Client, SSLCA
     * @return true if the certificate is allowed to be used in the given usage
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String usage) {
        try {
            NetscapeCertTypeExtension extension;
            if (cert instanceof X509CertImpl) {
                extension = (NetscapeCertTypeExtension)
                                                   ((X509CertImpl)cert).getExtension(netscapeCertTypeId);
                if ( extension == null) {
                    // if the extension isn't present, the cert is valid for any kind of usage
                    return true;
                }
            } else {
                byte[] extValue = cert.getExtensionValue(netscapeCertTypeOid);
                if (extValue == null) {
                    return true;
                }
                // ASN1 object is extra OCTET STRING
                DerInputStream str = new DerInputStream(extValue);
                extValue = str.getOctetString();
                DerValue derValue = new DerValue(extValue);
                extValue = derValue.getUnalignedBitString().toByteArray();
                extension = new NetscapeCertTypeExtension(extValue);
            }
            return ((Boolean) extension.get(usage)).booleanValue();
        } catch (IOException e) {
            // error happened while reading the extension, cert isn't valid
            return false;
        }        
    }
    
    private void checkBasicConstraints(X509Certificate cert, Set criticalExtensions, int certPos) throws CertificateException {
        criticalExtensions.remove(basicConstraintsOid);        
        int constraints = cert.getBasicConstraints();
        
        if (constraints < 0) {
            // not a CA Cert 
            throw new ChainValidationException(strings[2], ChainValidationException.EXTENSION_CHECK_FAILED, cert);
        }

        // if path to this cert, but minus 1 (don't forget certPos 0 means end certificate's),
        // exceeds path remaining length, complain
        if ((certPos - 1) > constraints) {
            throw new ChainValidationException(strings[1], ChainValidationException.EXTENSION_CHECK_FAILED, cert);
        }
    }
    
    private void checkKeyUsage(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        criticalExtensions.remove(keyUsageOid);
        criticalExtensions.remove(extendedKeyUsageOid);
        
        boolean[] keyUsage = cert.getKeyUsage();
        // if don't have that extension then we can assume nothing in key usage and claim valid
        if (keyUsage == null) {
            return;
        }
                       
        if (keyUsage.length < 6 || !keyUsage[5]) {
            // bit 5 (keyCertSign) isn't set
            throw new ChainValidationException(strings[19], ChainValidationException.EXTENSION_CHECK_FAILED, cert);
        }
    }

    /**
     * Construct a certificate chain from a list of certificates. We build from
     * the end (leaf) certificate upwards, NOT downwards.
     *
     * @param certs the certificates to construct the path from, starting
     *        with the leaf certificate.
     * @param validationDate The date to check for certificates
     *        expiration.
     *
     * @return the given chain if one of its certificates is trusted, else the
     *         given chain extended by its trusted issuer.
     *
     * @throws CertificateException in case of errors.
     */
    private X509Certificate[] buildPath(X509Certificate[] certs, Date validationDate) throws CertificateException {
        List trustedCerts = new ArrayList(certs.length);   // the final trusted path

        // If any certificate of the chain is itself trusted, the chain is used as is.
        for (int ii = 0; ii < certs.length; ii++) {
            if (findTrustedCert(certs[ii]) != null) {
                if (debug != null && Debug.isOn(strings[7])) {
                    System.out.println(strings[4]);
                    System.out.println(certs[ii]);
                }
                return certs;
            }
        }
        
        for (int ii = 0; ii < certs.length; ii++) {
            trustedCerts.add(certs[ii]);
            if (debug != null && Debug.isOn(strings[7])) {
                System.out.println(strings[8] + certs[ii].toString());
            }
        }
        X509Certificate trustedCert;
        
        // neglect the case where last element is trusted
        // build the chain
        X509Certificate curCert = certs[certs.length - 1];
        X500Principal curSubject = curCert.getSubjectX500Principal();
        X500Principal curIssuer = curCert.getIssuerX500Principal(); // root CA?
        
        while (!curSubject.equals(curIssuer)) {
            List potentialIssuers = (List)certsBySubject.get(curIssuer);
            if (potentialIssuers == null) {
                break;
            }
            Iterator it = potentialIssuers.iterator();
            // loop through all potential issuer certs, check validity of key, name, and signature
            while (it.hasNext()) {
                trustedCert = (X509Certificate)it.next();
                try {
                    trustedCert.checkValidity(validationDate);
                    curCert.verify(trustedCert.getPublicKey());
                    trustedCerts.add(trustedCert);
                    if (debug != null && Debug.isOn(strings[7])) {
                        System.out.println(strings[4]);
                        System.out.println(trustedCert);
                    }
                    return (X509Certificate[]) trustedCerts.toArray(emptyChain);
                } catch (CertificateExpiredException e) {
                    if (debug != null && Debug.isOn(strings[7])) {
                        System.out.println(strings[5]);
                        System.out.println(trustedCert);
                    }
                } catch (CertificateNotYetValidException e) {
                    if (debug != null && Debug.isOn(strings[7])) {
                        System.out.println(strings[9]);
                        System.out.println(trustedCert);
                    }
                } catch (GeneralSecurityException e) {
                    if (debug != null && Debug.isOn(strings[7])) {
                        System.out.println(strings[6]);
                        System.out.println(trustedCert);                        
                    }
                }
            }
            break;
        }
        
        if (debug != null && Debug.isOn(strings[7])) {
            System.out.println(strings[10]);
        }
        throw new ChainValidationException(ChainValidationException.NO_TRUSTED_CERT);
    }
    
    /*
     * Check if the given cert is trusted, i.e. if this ChainValidator
     * considers it as a root CA.
     * 
     * @param cert A certificate to check
     * @return The trusted cert that equals to the given cert.
     */
    private X509Certificate findTrustedCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List potentialCAs = (List)certsBySubject.get(subject);
        if (potentialCAs == null) {
            // No potential CAs
            return null;
        } 
        for (Iterator iterator = potentialCAs.iterator(); iterator.hasNext();) {
            X509Certificate trustedCert = (X509Certificate) iterator.next();
            if (trustedCert.equals(cert)) {
                return cert;
            }
        }
        return null;
    }
    

    // Removes the second XOR mask of the string constants
    private static String decodeStrings (char[] c)
    {
        for (int index = 0; index < c.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 73;
                    break;
            }
            c[index] ^= key;
        }
        return new String(c).intern();
    }

    // Removes the first XOR mask, which only single-character constants carry
    private static char [] xorChars (String s)
    {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x49;
        }
        return c;
    }

    private static final String [] strings;

    static {
        strings = new String[20];
        extendedKeyUsageOid = decodeStrings(xorChars(""));
        sslCaUsage = decodeStrings(xorChars(""));
        sslClientUsage = decodeStrings(xorChars(""));
        keyUsageOid = decodeStrings(xorChars(""));
        netscapeCertTypeOid = decodeStrings(xorChars(""));
        basicConstraintsOid = decodeStrings(xorChars(""));
        anyPolicyOid = decodeStrings(xorChars(""));
        strings[ 0] = decodeStrings(xorChars(""));
        strings[ 1] = decodeStrings(xorChars(""));
        strings[ 2] = decodeStrings(xorChars(""));
        strings[ 3] = decodeStrings(xorChars(""));
        strings[ 4] = decodeStrings(xorChars(""));
        strings[ 5] = decodeStrings(xorChars(""));
        strings[ 6] = decodeStrings(xorChars(""));
        strings[ 7] = decodeStrings(xorChars(""));
        strings[ 8] = decodeStrings(xorChars(""));
        strings[ 9] = decodeStrings(xorChars(""));
        strings[10] = decodeStrings(xorChars(""));
        strings[11] = decodeStrings(xorChars(""));
        strings[12] = decodeStrings(xorChars(""));
        strings[13] = decodeStrings(xorChars(""));
        strings[14] = decodeStrings(xorChars(""));
        strings[15] = decodeStrings(xorChars(""));
        strings[16] = decodeStrings(xorChars(""));
        strings[17] = decodeStrings(xorChars(""));
        strings[18] = decodeStrings(xorChars(""));
        strings[19] = decodeStrings(xorChars(""));
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(decodeStrings(xorChars("")));
    }
}
