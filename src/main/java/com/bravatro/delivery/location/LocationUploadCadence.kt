package com.bravatro.delivery.location

internal class LocationUploadCadence {
    private var attemptedAt: Long? = null

    /**
     * Admit an upload attempt unless the previous admitted attempt was less than 10 seconds
     * earlier. The attempt time is recorded as soon as an attempt is admitted.
     */
    fun admit(elapsedMillis: Long): Boolean {
        val previousAttempt = attemptedAt
        // A clock value below the recorded one is admitted and restarts the 10 s window.
        if (previousAttempt != null && elapsedMillis >= previousAttempt && elapsedMillis - previousAttempt < 10_000L) {
            return false
        }
        attemptedAt = elapsedMillis
        return true
    }
}
