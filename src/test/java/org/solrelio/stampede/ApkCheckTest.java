/*
 * Checks two pure decisions by direct calls: ApkCheck.verify, which weighs two package names and
 * three digests under a strict or relaxed flag, and ApkCheck.busyWithAnother.
 */
package org.solrelio.stampede;

import static org.junit.Assert.*;

import org.junit.Test;

public class ApkCheckTest {
    /**
     * Sixty-four lowercase hex characters, the shape a SHA-256 digest takes here; B has the same
     * shape but different content.
     */
    private static final String A = "0123456789abcdef".repeat(4);
    private static final String B = "fedcba9876543210".repeat(4);

    @Test
    public void strictNeedsThreeEqualLowercaseHexDigests() {
        assertTrue(ApkCheck.verify("p", A, "p", A, A, true));
        assertFalse(ApkCheck.verify("p", A, "p", A, B, true));
        assertFalse(ApkCheck.verify("p", A, "p", A, "", true));
        // Uppercase or 65-character digests fail even when all three agree, so the format is
        // checked as well as equality.
        assertFalse(ApkCheck.verify("p", A.toUpperCase(), "p", A.toUpperCase(),
                A.toUpperCase(), true));
        assertFalse(ApkCheck.verify("p", A + "0", "p", A + "0", A + "0", true));
    }

    @Test
    public void relaxedTakesMissingDigestsButNotDisagreeingOnes() {
        // Relaxed mode skips a null or empty digest but still rejects two non-empty ones that
        // differ.
        assertTrue(ApkCheck.verify("p", A, "p", null, "", false));
        assertTrue(ApkCheck.verify("p", "", "p", A, A, false));
        assertFalse(ApkCheck.verify("p", A, "p", "", B, false));
        assertFalse(ApkCheck.verify("p", "", "p", A, B, false));
    }

    @Test
    public void packageIsCheckedFirst() {
        // Each case fails on the package names alone, whatever the digests.
        assertFalse(ApkCheck.verify("p", A, "", A, A, true));
        assertFalse(ApkCheck.verify("p", A, null, null, null, false));
        assertFalse(ApkCheck.verify(null, A, "p", A, A, false));
        assertFalse(ApkCheck.verify("q", A, "p", A, A, false));
    }

    @Test
    public void busyWithAnotherOnlyWhileAnotherIsInFlight() {
        assertFalse(ApkCheck.busyWithAnother(false, "p", "q"));
        assertFalse(ApkCheck.busyWithAnother(true, "p", "p"));
        assertTrue(ApkCheck.busyWithAnother(true, "p", "q"));
        // A null name counts as another package while a job is in flight.
        assertTrue(ApkCheck.busyWithAnother(true, "p", null));
    }
}
