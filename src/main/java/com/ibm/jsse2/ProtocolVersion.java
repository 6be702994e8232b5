/*
 * Represents the two protocol versions as shared instances ordered by a packed number; DEFAULT and
 * MIN_FOR_AES are the same object as TLS10.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version.
 */
final class ProtocolVersion {
    static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0);
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1);

    static final ProtocolVersion DEFAULT = TLS10;
    static final ProtocolVersion MIN_FOR_AES = TLS10;

    /**
     * major << 8 | minor
     */
    final int value;

    private ProtocolVersion(int major, int minor) {
        // 3.0 packs to 0x0300 (768) and 3.1 to 0x0301 (769), so comparing value orders versions.
        this.value = major << 8 | minor;
    }
}
