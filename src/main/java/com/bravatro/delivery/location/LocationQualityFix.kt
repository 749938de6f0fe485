/*
 * One location measurement with an optional accuracy and optional monotonic timestamp.
 */
package com.bravatro.delivery.location

internal data class LocationQualityFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val capturedAt: Long,
    val elapsedRealtimeNanos: Long? = null,
)
