/*
 * Decides whether an off-route position should trigger an automatic route recalculation, keeping
 * cooldown, pending-capture and provider-block state between calls. evaluateLatest first checks
 * that the off-route evidence matches the latest fix, then defers to evaluate. Callers report each
 * outcome through onAttempt, waitForNewGps, deferTransient or blockProvider, which set the retry
 * time and the capture time that a confirming GPS reading must reach. resetForAccount clears all
 * three pieces of state.
 */
package com.bravatro.delivery.core

class AutoRouteRecalculationGate {
    /**
     * Time before which evaluate returns COOLDOWN; the initial 0 means no cooldown for any
     * non-negative now.
     */
    private var retryAfter: Long = 0L
    /**
     * Capture time that a confirming GPS fix must not predate; null means no recalculation request
     * is pending.
     */
    private var requiredCaptureAt: Long? = null
    private var providerBlocked: Boolean = false

    fun evaluate(
        progress: RouteProgress?,
        now: Long,
        online: Boolean,
        gpsCapturedAt: Long?,
        gpsConfirmedAt: Long?,
        gpsAccuracyMeters: Double?,
        busy: Boolean
    ): AutoRecalculationDecision {
        // Missing or on-route progress, accuracy outside (0, 50] m, or a capture time that is
        // non-positive, in the future or over 15 s old clears the pending request.
        if (progress == null ||
            !progress.isOffRoute ||
            !progress.hasRecalculationEvidence ||
            !progress.positionAccuracyMeters.isFinite() ||
            progress.positionAccuracyMeters <= 0.0 ||
            progress.positionAccuracyMeters > GPS_ACCURACY_GUARD_METERS ||
            progress.locationCapturedAt <= 0L ||
            progress.locationCapturedAt > now ||
            now - progress.locationCapturedAt > LOCATION_RECENCY_GUARD_MS
        ) {
            resetEvidence()
            return AutoRecalculationDecision.NONE
        }
        // Latch the first request's capture time; later shouldRecalculate results keep the earlier
        // one until an attempt or reset clears it.
        if (progress.shouldRecalculate && requiredCaptureAt == null) {
            requiredCaptureAt = progress.locationCapturedAt
        }
        // Without a latched request nothing is due, even while off route.
        val requiredCapture = requiredCaptureAt ?: return AutoRecalculationDecision.NONE
        // The checks run in priority order, so a blocked provider is reported even while busy or
        // offline, and busy hides offline and cooldown.
        if (providerBlocked) return AutoRecalculationDecision.PROVIDER_BLOCKED
        if (busy) return AutoRecalculationDecision.NONE
        if (!online) return AutoRecalculationDecision.WAITING_FOR_INTERNET
        if (now < retryAfter) return AutoRecalculationDecision.COOLDOWN
        // The confirming fix must be no older than the latched capture, at most 30 s old,
        // confirmed no earlier than captured and within 30 s of now, with accuracy in (0, 50] m.
        if (gpsCapturedAt == null ||
            gpsConfirmedAt == null ||
            gpsAccuracyMeters == null ||
            !gpsAccuracyMeters.isFinite() ||
            gpsAccuracyMeters <= 0.0 ||
            gpsAccuracyMeters > GPS_ACCURACY_GUARD_METERS ||
            gpsCapturedAt < requiredCapture ||
            gpsCapturedAt > now ||
            now - gpsCapturedAt > GPS_CONFIRMATION_GUARD_MS ||
            gpsConfirmedAt < gpsCapturedAt ||
            gpsConfirmedAt > now ||
            now - gpsConfirmedAt > GPS_CONFIRMATION_GUARD_MS
        ) return AutoRecalculationDecision.WAITING_FOR_GPS
        return AutoRecalculationDecision.READY
    }

    fun evaluateLatest(
        progress: RouteProgress?,
        latest: RoutePoint,
        accuracy: Double,
        capturedAt: Long,
        now: Long,
        online: Boolean,
        gpsCapturedAt: Long?,
        gpsConfirmedAt: Long?,
        gpsAccuracyMeters: Double?,
        busy: Boolean,
        route: NavigationRoute? = null
    ): AutoRecalculationDecision {
        if (progress == null ||
            !progress.isOffRoute ||
            !progress.hasRecalculationEvidence ||
            !progress.positionAccuracyMeters.isFinite() ||
            progress.positionAccuracyMeters <= 0.0 ||
            progress.positionAccuracyMeters > GPS_ACCURACY_GUARD_METERS ||
            progress.locationCapturedAt > now ||
            now - progress.locationCapturedAt > LOCATION_RECENCY_GUARD_MS
        ) {
            resetEvidence()
            return AutoRecalculationDecision.NONE
        }
        // A mismatch returns NONE but, unlike the guard above, keeps the latched capture time.
        if (!recalculationEvidenceMatchesLatestFix(
                progress,
                latest,
                accuracy,
                capturedAt,
                now,
                route
            )
        ) {
            return AutoRecalculationDecision.NONE
        }
        return evaluate(
            progress = progress,
            now = now,
            online = online,
            gpsCapturedAt = gpsCapturedAt,
            gpsConfirmedAt = gpsConfirmedAt,
            gpsAccuracyMeters = gpsAccuracyMeters,
            busy = busy
        )
    }

    /**
     * An attempt clears the pending request and imposes a 30 s cooldown; only a manual attempt
     * lifts a provider block.
     */
    fun onAttempt(now: Long, manual: Boolean = false) {
        if (manual) {
            providerBlocked = false
        }
        requiredCaptureAt = null
        retryAfter = now + RETRY_GUARD_MS
    }

    /**
     * Requiring capture at now forces a fix taken after this call; maxOf keeps any longer cooldown
     * already set.
     */
    fun waitForNewGps(now: Long) {
        requiredCaptureAt = now
        retryAfter = maxOf(retryAfter, now + RETRY_GUARD_MS)
    }

    /**
     * Re-arms the request at the given capture time, with a cooldown of at least 60 s.
     */
    fun deferTransient(now: Long, captureAt: Long) {
        requiredCaptureAt = captureAt
        retryAfter = maxOf(retryAfter, now + TRANSIENT_RETRY_COOLDOWN_MS)
    }

    /**
     * The block lasts until a manual onAttempt, allowManualRetry or resetForAccount.
     */
    fun blockProvider() {
        providerBlocked = true
        requiredCaptureAt = null
    }

    fun allowManualRetry() { providerBlocked = false }

    fun remainingWaitSeconds(now: Long): Int {
        val waitMs = (retryAfter - now).coerceAtLeast(0L)
        // Rounds up to whole seconds: 1 ms left gives 1, 30000 ms gives 30.
        val wholeSeconds = (waitMs + 999L) / 1_000L
        return wholeSeconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun resetEvidence() { requiredCaptureAt = null }

    fun resetForAccount() {
        retryAfter = 0L
        requiredCaptureAt = null
        providerBlocked = false
    }

    private companion object {
        const val RETRY_GUARD_MS = 30_000L
        const val TRANSIENT_RETRY_COOLDOWN_MS = 60_000L
        const val GPS_ACCURACY_GUARD_METERS = 50.0
        const val GPS_CONFIRMATION_GUARD_MS = 30_000L
        const val LOCATION_RECENCY_GUARD_MS = 15_000L
    }
}
