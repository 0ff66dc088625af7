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
     * @param signer          signer of the downloaded APK
     * @param digest          our local sha256 of the downloaded file
     * @param expectedSigner  the signer the update must carry; must be non-empty
     * @param manifestDigest  the digest the update's manifest carries
     * @param installedDigest digest of the copy we installed
     * @param strict          require all three digests to be present and equal
     */
    static boolean verify(
            String signer,
            String digest,
            String expectedSigner,
            String manifestDigest,
            String installedDigest,
            boolean strict) {
        // The signer check comes first in both modes, so a missing or empty expected signer
        // rejects even when all digests match.
        if (expectedSigner == null || expectedSigner.isEmpty()
                || signer == null || !signer.equals(expectedSigner)) return false;
        if (strict) {
            return isHex64(digest) && isHex64(manifestDigest) && isHex64(installedDigest)
                    && digest.equals(manifestDigest)
                    && digest.equals(installedDigest);
        }
        // In relaxed mode, with the manifest digest missing, the local and installed digests must
        // still match each other.
        return agree(digest, manifestDigest)
                && agree(digest, installedDigest)
                && agree(manifestDigest, installedDigest);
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
