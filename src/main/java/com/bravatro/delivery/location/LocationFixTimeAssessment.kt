package com.bravatro.delivery.location

/**
 * Estimate the real capture time of a location measurement from its provider timestamp and the
 * elapsed-realtime clock. The older of the available estimates is used so an old position never
 * looks fresh; future or incoherent timestamps yield no capture time.
 */
internal fun assessLocationFixTime(
    providerTimestampMillis: Long,
    elapsedRealtimeNanos: Long,
    now: Long,
    nowElapsedRealtimeNanos: Long,
): LocationFixTime {
    // Timestamps more than 5 s ahead of now are rejected outright.
    if (providerTimestampMillis <= 0L || now <= 0L || providerTimestampMillis > now + MAX_CLOCK_SKEW_MILLIS) {
        return LocationFixTime(capturedAt = null)
    }
    val hasElapsedClock = elapsedRealtimeNanos > 0L && nowElapsedRealtimeNanos >= 0L
    // A slightly future timestamp passes only when the elapsed clock is present and coherent.
    if (hasElapsedClock && elapsedRealtimeNanos > nowElapsedRealtimeNanos || providerTimestampMillis > now && !hasElapsedClock) {
        return LocationFixTime(capturedAt = null)
    }
    val timestampAge = (now - providerTimestampMillis).coerceAtLeast(0L)
    val elapsedAge = if (hasElapsedClock) {
        val elapsed = nowElapsedRealtimeNanos - elapsedRealtimeNanos
        // Rounds up to whole milliseconds so the age is never understated; 1.2 ms counts as 2.
        elapsed / 1_000_000L + if (elapsed % 1_000_000L == 0L) 0L else 1L
    } else {
        0L
    }
    val authoritativeAge = maxOf(timestampAge, elapsedAge)
    // An age of at least now would give a non-positive time, so it yields null.
    return LocationFixTime(capturedAt = authoritativeAge.takeIf { it < now }?.let { now - it })
}

private const val MAX_CLOCK_SKEW_MILLIS = 5_000L
