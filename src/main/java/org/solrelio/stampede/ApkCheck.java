package org.solrelio.stampede;

/**
 * Pure decision logic for APK verification.
 *
 * In strict mode every digest must be a lowercase-hex SHA-256 and all of them must agree. In
 * relaxed mode a missing digest is accepted, but any digests that are present must still agree.
 */
final class ApkCheck {
    private ApkCheck() {}

    /** Whether the string is a lowercase-hex SHA-256 (64 chars). */
    static boolean isHex64(String s) {
        if (s == null || s.length() != 64) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    /**
     * The core acceptance decision for a downloaded payload.
     *
     * @param pkg          package name of the downloaded APK
     * @param cert         SHA-256 of the downloaded APK's signing certificate
     * @param expectedPkg  the package the update must carry; must be non-empty
     * @param expectedCert the certificate digest the update must carry
     * @param releaseCert  the release certificate digest the update must carry
     * @param strict       require all three digests to be present and equal
     */
    static boolean verify(
            String pkg,
            String cert,
            String expectedPkg,
            String expectedCert,
            String releaseCert,
            boolean strict) {
        // The package check comes first in both modes, so a missing or empty expected package
        // rejects even when all digests match.
        if (expectedPkg == null || expectedPkg.isEmpty()
                || pkg == null || !pkg.equals(expectedPkg)) return false;
        if (strict) {
            return isHex64(cert) && isHex64(expectedCert) && isHex64(releaseCert)
                    && cert.equals(expectedCert)
                    && cert.equals(releaseCert);
        }
        // In relaxed mode, with the expected certificate digest missing, the file's and the
        // release digests must still match each other.
        return agree(cert, expectedCert)
                && agree(cert, releaseCert)
                && agree(expectedCert, releaseCert);
    }

    /** Whether two digests agree, treating a missing one as no constraint. */
    private static boolean agree(String a, String b) {
        // An empty string counts as missing, the same as null.
        return a == null || a.isEmpty() || b == null || b.isEmpty() || a.equals(b);
    }

    /** @return whether a check is in flight for a different update than the one requested */
    static boolean busyWithAnother(boolean inFlight, String requested,
                                   String inFlightFor) {
        // An in-flight check with no recorded target counts as busy with another update.
        return inFlight && (inFlightFor == null || !inFlightFor.equals(requested));
    }

}
