/*
 * Checks three location rules that need no Android runtime. `assessLocationFixTime` takes the
 * provider time, the fix's elapsed nanoseconds, the current wall time and the current elapsed
 * nanoseconds. LocationFixQualityGate judges each fix against the last accepted one, and
 * LocationUploadCadence spaces uploads at least 10 s apart.
 */
package com.bravatro.delivery.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationRulesTest {
    /**
     * One second in nanoseconds, for the elapsed-clock arguments.
     */
    private val second = 1_000_000_000L

    @Test
    fun fixTimeTakesTheOlderEstimateAndRefusesFutureOnes() {
        // The elapsed clock says 3 s old although the provider stamped now.
        assertEquals(97_000L, assessLocationFixTime(100_000L, 7 * second, 100_000L, 10 * second).capturedAt)
        // 1.2 ms of elapsed age counts as 2 ms.
        assertEquals(99_998L, assessLocationFixTime(100_000L, 10 * second - 1_200_000L, 100_000L, 10 * second).capturedAt)
        // With elapsed time 0 there is no elapsed stamp, so the provider time of 90_000 is used as
        // it stands.
        assertEquals(90_000L, assessLocationFixTime(90_000L, 0L, 100_000L, 10 * second).capturedAt)
        // A provider time 6 s ahead of now gives no capture time.
        assertNull(assessLocationFixTime(106_000L, 10 * second, 100_000L, 10 * second).capturedAt)
        // A provider time 1 s ahead, with no elapsed stamp, also gives no capture time.
        assertNull(assessLocationFixTime(101_000L, 0L, 100_000L, 10 * second).capturedAt)
        // An elapsed stamp 1 s ahead of the elapsed clock gives no capture time either.
        assertNull(assessLocationFixTime(100_000L, 11 * second, 100_000L, 10 * second).capturedAt)
    }

    @Test
    fun gateKeepsPreciseFixesAndNeedsThreeCoherentFixesForAJump() {
        val gate = LocationFixQualityGate()
        fun fix(latitude: Double, accuracy: Double?, at: Long) = LocationQualityFix(latitude, 0.0, accuracy, at)
        fun rejection(latitude: Double, accuracy: Double?, at: Long) = gate.evaluate(fix(latitude, accuracy, at), 20_000L).rejection

        // A fix without an accuracy is invalid.
        assertEquals(LocationQualityRejection.INVALID_FIX, rejection(40.0, null, 10_000L))
        assertNull(rejection(40.0, 10.0, 10_000L))
        // A fix older than the last accepted one (10_000) is refused.
        assertEquals(LocationQualityRejection.OLDER_FIX, rejection(40.0, 10.0, 9_000L))
        // 31 m is refused as less precise than the accepted 10 m, while 30 m is accepted at
        // 12_000.
        assertEquals(LocationQualityRejection.LESS_PRECISE, rejection(40.0, 31.0, 11_000L))
        assertNull(rejection(40.0001, 30.0, 12_000L))
        // About 11 km away: a single fix is not believed, three over 3 s are.
        assertEquals(LocationQualityRejection.IMPLAUSIBLE_JUMP, rejection(40.1, 10.0, 13_000L))
        assertEquals(LocationQualityRejection.IMPLAUSIBLE_JUMP, rejection(40.1001, 10.0, 14_500L))
        // The third fix near 40.1, 3 s after the first, is accepted, so the jump is believed.
        assertNull(rejection(40.1002, 10.0, 16_000L))
        // Back at the accepted place, a pending jump ends there.
        assertEquals(LocationQualityRejection.IMPLAUSIBLE_JUMP, rejection(40.3, 10.0, 17_000L))
        // Returning to the last accepted place at 40.1002 is accepted and drops the pending jump
        // to 40.3.
        assertTrue(gate.evaluate(fix(40.1002, 10.0, 18_000L), 20_000L).accepted)
    }

    @Test
    fun uploadsAreAdmittedTenSecondsApart() {
        val cadence = LocationUploadCadence()
        assertTrue(cadence.admit(50_000L))
        // 59_999 is 9_999 ms after the admitted 50_000, which is short of 10 s; 60_000 is exactly
        // 10 s and is admitted.
        assertFalse(cadence.admit(59_999L))
        assertTrue(cadence.admit(60_000L))
        // A clock below the recorded attempt restarts the window.
        assertTrue(cadence.admit(1_000L))
        // 2_000 is only 1 s after the restarted window at 1_000.
        assertFalse(cadence.admit(2_000L))
    }
}
