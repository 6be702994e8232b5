/*
 * Stand-in for the maker's runtime class com.ibm.security.util.DerInputStream,
 * which this project does not have: reads DER values, parsed by BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;

public class DerInputStream {
    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * @return the contents of the OCTET STRING that the data encode.
     */
    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(data).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
