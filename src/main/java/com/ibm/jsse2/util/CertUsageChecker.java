/*
 * Checks whether an X.509 certificate's key usage bits, extended key usage OIDs and Netscape usage
 * permit the role named by the checker's usage string, and throws CertificateException or
 * ChainValidationException when they do not. A checker is built with of, and checkUsage then
 * dispatches on the usage to one of three private checks. Each check reads the critical extension
 * OIDs first, tests the usages, strikes off the critical OIDs it has handled, and finally fails if
 * any critical OID is left. Every constant string is produced at class load by passing a literal
 * through toXorChars and then xorToString.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class implements common algorithms for checking key usage in SSL connections.
 */
class CertUsageChecker {

    /**
     * Critical extension OID that all three checks remove as handled before the final leftover
     * test.
     */
    private static final String removedOid = xorToString(toXorChars(""));

    private final String label;

    /**
     * Selects the check in checkUsage; checkKeyCertificate also compares it to decide whether to
     * run the Netscape usage test.
     */
    private final String usage;

    /**
     * One of three OIDs, any of which satisfies the extended key usage test in
     * checkKeyExchangeUsage; keyExchangeUsageOid is tried first, then this one, then
     * fallbackKeyExchangeUsageOid.
     */
    private static final String alternateKeyExchangeUsageOid = xorToString(toXorChars(""));

    private static final String keyCertificateUsageOid = xorToString(toXorChars(""));

    private static final String keyExchangeNetscapeUsageOid = xorToString(toXorChars(""));

    private static final String signatureUsageOid = xorToString(toXorChars(""));

    private static final String fallbackKeyExchangeUsageOid = xorToString(toXorChars(""));

    private static final String keyExchangeUsageOid = xorToString(toXorChars(""));

    private static final String keyCertificateNetscapeUsageOid = xorToString(toXorChars(""));

    private static final String signatureNetscapeUsageOid = xorToString(toXorChars(""));

    // Accepted in place of any required extended key usage.
    private static final String anyPurposeOid = xorToString(toXorChars(""));

    // XOR encoded strings.
    private static final String[] encodedStrings = {
        xorToString(toXorChars("")), // 0
        xorToString(toXorChars("")), // 1
        xorToString(toXorChars("")), // 2
        xorToString(toXorChars("")), // 3
        xorToString(toXorChars("")), // 4
        xorToString(toXorChars("")), // 5
        xorToString(toXorChars("")), // 6
        xorToString(toXorChars("")), // 7
        xorToString(toXorChars("")), // 8
        xorToString(toXorChars("")), // 9
        xorToString(toXorChars("")), // 10
        xorToString(toXorChars("")), // 11
        xorToString(toXorChars("")), // 12
        xorToString(toXorChars("")), // 13
        xorToString(toXorChars("")), // 14
        xorToString(toXorChars("")), // 15
        xorToString(toXorChars("")), // 16
        xorToString(toXorChars("")), // 17
    };

    /**
     * Position in the array returned by getKeyUsage, which follows the standard KeyUsage bit
     * order: 0 is digitalSignature and 2 is keyEncipherment.
     */
    private static final int DIGITAL_SIGNATURE_INDEX = 0;

    private static final int KEY_ENCIPHERMENT_INDEX = 2;

    /**
     * Key exchange names for which checkKeyExchangeUsage requires the digitalSignature bit;
     * membership is tested with contains, that is, equals.
     */
    private static final Collection digitalSignatureSuites = Arrays
            .asList(new String[] {
                    xorToString(toXorChars("")),
                    xorToString(toXorChars("")),
                    xorToString(toXorChars("")),
                    xorToString(toXorChars("")) });

    /**
     * Key exchange names that require keyEncipherment instead; this list is tested first, so a
     * name in both lists takes this path.
     */
    private static final Collection keyExchangeSuites = Arrays
            .asList(new String[] { xorToString(toXorChars("")) });

    private CertUsageChecker(String label, String usage) {
        super();
        this.label = label;
        this.usage = usage;
    }

    /**
     * Creates a usage checker.
     */
    static CertUsageChecker of(String label, String usage) {
        // Neither argument is validated here; an unknown usage fails only later, when checkUsage
        // runs.
        return new CertUsageChecker(label, usage);
    }

    void checkUsage(X509Certificate certificate, Object keyExchange)
            throws CertificateException {
        // Usage is compared against encodedStrings entries in a fixed order, and the first match
        // picks the check; the entry tested here accepts any certificate without inspecting it.
        if (this.usage.equals(encodedStrings[7])) {
            // No constraints for this usage type.
        } else if (this.usage.equals(encodedStrings[10])) {
            // keyExchange is cast to String only on this branch, so this usage needs a String or
            // null argument, while the other usages ignore it.
            checkKeyExchangeUsage(certificate, (String) keyExchange);
        } else if (this.usage.equals(encodedStrings[8])) {
            checkSignatureCertificate(certificate);
        } else if (this.usage.equals(encodedStrings[11])) {
            checkKeyCertificate(certificate);
        } else if (this.usage.equals(encodedStrings[9])) {
            // Shares checkKeyCertificate with the branch above; that method tells the two apart by
            // comparing usage with encodedStrings[9].
            checkKeyCertificate(certificate);
        } else {
            throw new CertificateException(encodedStrings[6] + usage);
        }
    }

    private Set getCriticalExtensionOids(X509Certificate certificate) {
        Set oids = certificate.getCriticalExtensionOIDs();
        if (oids == null) {
            // An immutable empty set lets callers call remove and isEmpty without a null test;
            // remove finds nothing there, so the set stays empty and the final check passes.
            oids = Collections.EMPTY_SET;
        }
        return oids;
    }

    private void removeHandledExtension(Set criticalExtensionOids) throws CertificateException {
        criticalExtensionOids.remove(encodedStrings[5]);
        // Callers must remove every critical OID they have verified before calling, because any
        // OID still present here rejects the certificate.
        if (!criticalExtensionOids.isEmpty()) {
            throw new ChainValidationException(ChainValidationException.EXTENSION_CHECK_FAILED);
        }
    }

    private boolean hasExtendedKeyUsage(X509Certificate certificate,
                                        Set criticalExtensionOids, String oid)
            throws CertificateException {
        List keyUsages = certificate.getExtendedKeyUsage();
        if (keyUsages == null) {
            // A certificate without the extension is accepted for every purpose.
            return true;
        }
        return keyUsages.contains(oid) || keyUsages.contains(anyPurposeOid);
    }

    private boolean hasKeyUsageBit(X509Certificate certificate, int keyUsageBit)
            throws CertificateException {
        boolean keyUsages[] = certificate.getKeyUsage();
        if (keyUsages == null) {
            // Without a key usage extension every bit counts as set.
            return true;
        }

        // A bit beyond the array counts as clear: asking for bit 2 of a two-element array returns
        // false.
        if (keyUsages.length > keyUsageBit && keyUsages[keyUsageBit]) {
            return true;
        }
        return false;
    }

    private void checkSignatureCertificate(X509Certificate certificate)
            throws CertificateException {
        // The OIDs are collected first so the handled ones can be struck off after all three tests
        // pass.
        Set criticalExtensionOids = getCriticalExtensionOids(certificate);
        if (!hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_INDEX)) {
            throw new ChainValidationException(encodedStrings[2], ChainValidationException.REASON, certificate);
        }
        if (!hasExtendedKeyUsage(certificate, criticalExtensionOids,
                signatureUsageOid)) {
            throw new ChainValidationException(encodedStrings[3], ChainValidationException.REASON, certificate);
        }

        // Fails when SimpleChainValidator.hasNetscapeUsage returns false for the signature
        // Netscape usage OID.
        if (!SimpleChainValidator.hasNetscapeUsage(certificate, signatureNetscapeUsageOid)) {
            throw new ChainValidationException(encodedStrings[4], ChainValidationException.REASON, certificate);
        }
        criticalExtensionOids.remove(encodedStrings[0]);
        criticalExtensionOids.remove(removedOid);
        criticalExtensionOids.remove(encodedStrings[1]);
        removeHandledExtension(criticalExtensionOids);
    }

    private void checkKeyExchangeUsage(X509Certificate certificate,
                                       String keyExchange) throws CertificateException {
        Set criticalExtensionOids = getCriticalExtensionOids(certificate);

        //
        // Verify that the keyEncipherment or digitalSignature bits are set
        // depending on the key exchange algorithm.
        //
        if (keyExchangeSuites.contains(keyExchange)) {
            if (!hasKeyUsageBit(certificate, KEY_ENCIPHERMENT_INDEX)) {
                throw new ChainValidationException(encodedStrings[15], ChainValidationException.REASON, certificate);
            }
        } else if (digitalSignatureSuites.contains(keyExchange)) {
            if (!hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_INDEX)) {
                throw new ChainValidationException(encodedStrings[2], ChainValidationException.REASON, certificate);
            }
        } else {
            // A key exchange in neither list is rejected with its name appended; a null name also
            // ends here, because neither list holds null.
            throw new CertificateException(encodedStrings[14] + keyExchange);
        }

        //
        // Verify that the extended key usage contains one of the accepted
        // OIDs. Certificates without the extended key usage extension are
        // accepted.
        //
        if (!hasExtendedKeyUsage(certificate, criticalExtensionOids, keyExchangeUsageOid)
                && !hasExtendedKeyUsage(certificate, criticalExtensionOids,
                        alternateKeyExchangeUsageOid)
                && !hasExtendedKeyUsage(certificate, criticalExtensionOids,
                        fallbackKeyExchangeUsageOid)) {
            // Reached only when all three calls return false; a missing extension makes each call
            // return true, so only a certificate that has the extension without any of the three
            // OIDs or the any-purpose OID gets here.
            throw new ChainValidationException(encodedStrings[17], ChainValidationException.REASON, certificate);
        }

        // Verify that the required Netscape usage is specified.
        if (!SimpleChainValidator.hasNetscapeUsage(certificate, keyExchangeNetscapeUsageOid)) {
            throw new ChainValidationException(encodedStrings[16], ChainValidationException.REASON, certificate);
        }

        // Same three removals as in checkSignatureCertificate, then the leftover test.
        criticalExtensionOids.remove(encodedStrings[0]);
        criticalExtensionOids.remove(removedOid);
        criticalExtensionOids.remove(encodedStrings[1]);
        removeHandledExtension(criticalExtensionOids);
    }

    private void checkKeyCertificate(X509Certificate certificate)
            throws CertificateException {
        Set criticalExtensionOids = getCriticalExtensionOids(certificate);
        if (!hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_INDEX)) {
            throw new ChainValidationException(encodedStrings[2], ChainValidationException.REASON, certificate);
        }
        if (!hasExtendedKeyUsage(certificate, criticalExtensionOids,
                keyCertificateUsageOid)) {
            throw new ChainValidationException(encodedStrings[12], ChainValidationException.REASON, certificate);
        }
        // For the usage equal to encodedStrings[9] the Netscape test is skipped and
        // encodedStrings[1] is not removed, so a critical extension with that OID then makes
        // removeHandledExtension throw.
        if (!usage.equals(encodedStrings[9])) {
            // The Netscape usage check is skipped for this usage type.
            if (!SimpleChainValidator.hasNetscapeUsage(certificate, keyCertificateNetscapeUsageOid)) {
                throw new ChainValidationException(encodedStrings[13], ChainValidationException.REASON, certificate);
            }
            criticalExtensionOids.remove(encodedStrings[1]);
        }

        criticalExtensionOids.remove(encodedStrings[0]);
        criticalExtensionOids.remove(removedOid);
        removeHandledExtension(criticalExtensionOids);
    }

    private static char[] toXorChars(String s) {
        char[] xor = s.toCharArray();
        int length;
        do {
            length = xor.length;
            // Any length other than one, including zero, returns the characters unchanged, so the
            // loop body runs exactly once.
            if (length != 1) {
                return xor;
            }
        } while (length == 0);
        // Single-character strings get an extra XOR on their only character.
        xor[0] ^= 31;
        // A one-character string is XORed twice: with 31 here and with 73 at index 0 in
        // xorToString.
        return xor;
    }

    /**
     * XORs the passed array in place, so the caller's array is altered, and returns the result as
     * an interned String.
     */
    private static String xorToString(char[] xor) {
        int length = xor.length;
        int xi = 0;
        // XOR each character with a repeating five-value key.
        while (xi < length) {
            int xk;
            // The key cycles every five characters: index 7 gives 7 % 5 = 2, so key 13 applies.
            switch (xi % 5) {
            case 0:
                xk = 73;
                break;
            case 1:
                xk = 51;
                break;
            case 2:
                xk = 13;
                break;
            case 3:
                xk = 75;
                break;
            default:
                xk = 31;
                break;
            }
            xor[xi] = (char) (xor[xi] ^ xk);
            xi++;
        }
        // Interning returns the canonical instance, but the comparisons in this class still use
        // equals and contains.
        return new String(xor).intern();
    }
}
