/*
 * Stand-in for the maker's runtime class com.ibm.security.x509.NetscapeCertTypeExtension,
 * which this project does not have: the Netscape certificate type extension's bits by name.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {
    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // names of bits 0 to 7; bit 4 is reserved
    private static final List names = Arrays.asList(new String[] {"ssl_client", "ssl_server", "s_mime",
            "object_signing", null, "ssl_ca", "s_mime_ca", "object_signing_ca"});

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits;
    }

    /**
     * @return whether the named bit is set, as a Boolean.
     * @throws IOException if there is no bit of that name.
     */
    public Object get(String name) throws IOException {
        int bit = name == null ? -1 : names.indexOf(name);
        if (bit < 0) {
            throw new IOException("No Netscape certificate type named " + name);
        }
        return Boolean.valueOf(bits.length > 0 && (bits[0] & (0x80 >> bit)) != 0);
    }
}
