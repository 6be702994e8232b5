/*
 * Stand-in for the maker's runtime class com.ibm.security.x509.X509CertImpl,
 * which this project does not have: a certificate built from its DER bytes
 * by BouncyCastle, that hands out its Netscape certificate type extension.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.X509CertificateObject;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class X509CertImpl extends X509CertificateObject {
    public X509CertImpl(byte[] encoded) throws CertificateException {
        super(Certificate.getInstance(encoded));
    }

    /**
     * @return the Netscape certificate type extension under that identifier, or
     *         null when the certificate has none.
     */
    public Object getExtension(ObjectIdentifier id) throws IOException {
        byte[] value = getExtensionValue(id.toString());
        if (value == null) {
            return null;
        }
        // Whatever the identifier, this stub parses the value as a Netscape cert type bit string,
        // unlike the runtime class, which returns the extension of that identifier's own kind.
        byte[] bits = new DerValue(new DerInputStream(value).getOctetString()).getUnalignedBitString().toByteArray();
        return new NetscapeCertTypeExtension(bits);
    }
}
