/*
 * Stand-in for the maker's runtime class com.ibm.security.util.DerValue,
 * which this project does not have: one DER value, parsed by BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;

public class DerValue {
    private final byte[] data;

    public DerValue(byte[] data) {
        this.data = data;
    }

    /**
     * @return the bits of the BIT STRING that the data encode.
     */
    public BitArray getUnalignedBitString() throws IOException {
        try {
            return new BitArray(ASN1BitString.getInstance(data).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
