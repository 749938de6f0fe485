package com.bravatro.delivery.location

/** State of local GPS tracking and the most recent fix. */
data class LiveLocationState(
    val isTracking: Boolean = false,
    val driverId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val updatedAt: Long? = null,
    val statusMessage: String = "GPS desactivado",
    val hasCurrentTurnFix: Boolean = false
)
