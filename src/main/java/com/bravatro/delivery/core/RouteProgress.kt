/*
 * Snapshot of a position measured against a route: distance off it, remaining meters and seconds,
 * current and next instructions, and flags for off-route, wrong direction and recalculation.
 */
package com.bravatro.delivery.core

/**
 * Only the first five fields are required. hasRecalculationEvidence copies shouldRecalculate
 * unless given. positionAccuracyMeters defaults to positive infinity, so an unset accuracy
 * compares worse than any finite reading.
 */
data class RouteProgress(
    val distanceFromRouteMeters: Double,
    val remainingMeters: Double,
    val remainingSeconds: Double,
    val instruction: String,
    val shouldRecalculate: Boolean,
    val stepIndex: Int = 0,
    val nextInstruction: String? = null,
    val distanceToManeuverMeters: Double? = null,
    val maneuverType: Int? = null,
    val streetName: String? = null,
    val exitNumber: Int? = null,
    val bearingDegrees: Double? = null,
    val matchedPoint: RoutePoint? = null,
    val isOffRoute: Boolean = false,
    val locationCapturedAt: Long = 0L,
    val routeFraction: Double = 0.0,
    val nextStepIndex: Int? = null,
    val positionAccuracyMeters: Double = Double.POSITIVE_INFINITY,
    val hasRecalculationEvidence: Boolean = shouldRecalculate,
    val sourcePoint: RoutePoint? = null,
    val isWrongDirection: Boolean = false,
)
