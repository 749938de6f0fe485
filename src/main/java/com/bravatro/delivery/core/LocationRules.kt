/*
 * Validates coordinates and GPS samples, and picks the closest usable driver to a pickup point.
 * Great-circle distance comes from haversineMeters. Freshness needs a recent, accurate, non-future
 * sample. Driver selection reduces each driver to their newest sample before filtering.
 */
package com.bravatro.delivery.core

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun haversineMeters(latA: Double, lonA: Double, latB: Double, lonB: Double): Double {
    require(validCoordinates(latA, lonA) && validCoordinates(latB, lonB)) { "Invalid coordinates" }
    val earthRadiusMeters = 6_371_008.8
    val latDelta = Math.toRadians(latB - latA)
    val lonDelta = Math.toRadians(lonB - lonA)
    val a = sin(latDelta / 2) * sin(latDelta / 2) +
        cos(Math.toRadians(latA)) * cos(Math.toRadians(latB)) *
        sin(lonDelta / 2) * sin(lonDelta / 2)
    // coerceIn stops floating-point rounding from pushing a just outside [0, 1], which would make
    // sqrt return NaN.
    return earthRadiusMeters * 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))
}

fun isFreshLocation(
    sample: DriverLocationSample,
    now: Long,
    maxAgeMillis: Long = 60_000L,
    maxAccuracyMeters: Double = 100.0
): Boolean {
    // The bounds are inclusive, so a sample aged exactly maxAgeMillis still counts as fresh, but
    // zero accuracy is rejected.
    require(maxAgeMillis > 0L && maxAccuracyMeters.isFinite() && maxAccuracyMeters > 0.0) { "Invalid freshness thresholds" }
    return sample.driverId.isNotBlank() &&
        validCoordinates(sample.latitude, sample.longitude) &&
        sample.accuracyMeters.isFinite() &&
        sample.accuracyMeters > 0 &&
        sample.accuracyMeters <= maxAccuracyMeters &&
        now >= 0 &&
        sample.updatedAt >= 0 &&
        sample.updatedAt <= now &&
        now - sample.updatedAt <= maxAgeMillis
}

fun nearestAvailableDriver(
    pickupLat: Double,
    pickupLon: Double,
    samples: List<DriverLocationSample>,
    now: Long,
    maxAgeMillis: Long = 60_000L,
    maxAccuracyMeters: Double = 100.0
): DriverProximity? {
    require(validCoordinates(pickupLat, pickupLon)) { "Invalid pickup coordinates" }
    require(maxAgeMillis > 0L && maxAccuracyMeters.isFinite() && maxAccuracyMeters > 0.0) { "Invalid freshness thresholds" }
    // Returns null for an empty list or when no driver qualifies.
    return samples
        .groupBy { it.driverId }
        .mapNotNull { (_, observations) ->
            val newest = observations.maxOf { it.updatedAt }
            // Only the newest samples count. An unavailable or stale newest sample drops the
            // driver, even if an older sample would pass.
            val sameSourceTime = observations.filter { it.updatedAt == newest }
            // A driver with conflicting samples at the newest timestamp is skipped.
            sameSourceTime.takeIf { values -> values.distinct().size == 1 }
                ?.let { values -> values.singleOrNull() ?: values.first() }
        }
        .asSequence()
        .filter { it.isAvailable && isFreshLocation(it, now, maxAgeMillis, maxAccuracyMeters) }
        .map { DriverProximity(it, haversineMeters(pickupLat, pickupLon, it.latitude, it.longitude)) }
        .minWithOrNull(compareBy({ it.distanceMeters }, { it.sample.driverId }))
}

/**
 * Both ranges are inclusive of their endpoints.
 */
private fun validCoordinates(latitude: Double, longitude: Double) =
    latitude.isFinite() && latitude in -90.0..90.0 &&
        longitude.isFinite() && longitude in -180.0..180.0
