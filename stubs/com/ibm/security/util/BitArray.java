/*
 * Stand-in for the maker's runtime class com.ibm.security.util.BitArray,
 * which this project does not have: a string of bits.
 */
package com.ibm.security.util;

public class BitArray {
    private final byte[] bits;

    BitArray(byte[] bits) {
        this.bits = bits;
    }

    /**
     * @return the bits, the first in the top bit of the first byte.
     */
    public byte[] toByteArray() {
        return bits;
    }
}
