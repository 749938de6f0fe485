/*
 * Decides from a location fix whether recorded off-route evidence in a RouteProgress still holds,
 * and whether a stored route can be resumed. Both public checks first reject fixes that are older
 * than 15 s, time-stamped in the future, or whose accuracy falls outside (0, 50] meters. They then
 * test the fix against a corridor of max(35, 2·accuracy + 10) + 2 meters through pointBeyondRoute.
 * The helpers measure in meters, either on a flat local projection around the fix or with the
 * great-circle distance and bearing functions below.
 */
package com.bravatro.delivery.core

import kotlin.math.absoluteValue
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

const val MAX_GUIDANCE_ACCURACY_METERS = 50.0
internal const val ABSOLUTE_RESUME_GAP_MS = 15_000L
internal const val RESUME_DISPLACEMENT_MARGIN_METERS = 10.0
internal const val MINIMUM_RECALCULATION_EXCESS_METERS = 35.0

fun recalculationEvidenceMatchesLatestFix(
    progress: RouteProgress,
    latest: RoutePoint,
    accuracy: Double,
    capturedAt: Long,
    now: Long,
    route: NavigationRoute? = null
): Boolean {
    // Only progress already flagged off-route with recalculation evidence can be confirmed;
    // anything else is rejected at once.
    if (!progress.hasRecalculationEvidence || !progress.isOffRoute) return false
    if (
        !accuracy.isFinite() ||
        accuracy <= 0.0 ||
        accuracy > MAX_GUIDANCE_ACCURACY_METERS ||
        capturedAt < progress.locationCapturedAt ||
        capturedAt > now
    ) {
        return false
    }
    // Both the new fix and the evidence fix must be within 15 s of now, so a fresh fix cannot
    // revive an old evidence snapshot.
    if (now - capturedAt > ABSOLUTE_RESUME_GAP_MS || now - progress.locationCapturedAt > ABSOLUTE_RESUME_GAP_MS) {
        return false
    }
    // Without a source point, only the fix captured together with the evidence matches it.
    val evidenceSource = progress.sourcePoint ?: return capturedAt == progress.locationCapturedAt
    val displacement = distance(evidenceSource, latest)
    // The same fix, within half a meter of the evidence source, is the evidence itself.
    if (capturedAt == progress.locationCapturedAt && displacement < 0.5) return true
    // Example: accuracy 20 gives max(35, 50) = 50 m, while accuracy 5 gives the 35 m floor.
    val threshold = maxOf(
        MINIMUM_RECALCULATION_EXCESS_METERS,
        2.0 * accuracy + RESUME_DISPLACEMENT_MARGIN_METERS
    )
    // The evidence still holds if the recorded off-route distance exceeds the movement since by more than the threshold.
    val worsening = progress.distanceFromRouteMeters - displacement
    if (worsening > threshold) return true
    // A location outside the route corridor also confirms the evidence.
    val corridorThreshold = threshold + 2.0
    if (route != null && pointBeyondRoute(latest, route, corridorThreshold)) return true
    // For a short move, wrong-direction evidence holds when the fix lies behind the recorded bearing
    // and stays close to its line.
    if (
        progress.isWrongDirection &&
        progress.bearingDegrees != null &&
        displacement <= 100.0
    ) {
        // Equals 6,371,008.8 m × π/180, one degree of arc on the sphere whose radius distance
        // uses.
        val metersPerDegree = 111_195.0802335329
        val eastMeters = wrapLongitude(latest.longitude - evidenceSource.longitude) *
            metersPerDegree * cos(Math.toRadians((latest.latitude + evidenceSource.latitude) / 2.0))
        val northMeters = (latest.latitude - evidenceSource.latitude) * metersPerDegree
        val bearing = Math.toRadians(progress.bearingDegrees)
        // The east/north offset is projected onto the bearing, where negative progress means
        // behind and deviation is the signed sideways offset. Example: bearing 0 with a fix 20 m
        // south gives progress -20 and deviation 0. With both accuracies at 5, the backward
        // threshold is 10, so the evidence holds.
        val inferredProgress = eastMeters * sin(bearing) + northMeters * cos(bearing)
        val inferredDeviation = eastMeters * cos(bearing) - northMeters * sin(bearing)
        val backwardThreshold = maxOf(8.0, accuracy + progress.positionAccuracyMeters)
        val lateralThreshold = maxOf(15.0, 2.0 * (accuracy + progress.positionAccuracyMeters))
        return inferredProgress < -backwardThreshold &&
            inferredDeviation.absoluteValue <= lateralThreshold
    }
    return false
}

fun canResumeRouteFromFix(
    route: NavigationRoute,
    point: RoutePoint,
    accuracy: Double,
    capturedAt: Long,
    now: Long
): Boolean {
    // Resuming requires a fresh, accurate fix that lies within the corridor of an unexpired route.
    if (
        now < 0 ||
        capturedAt < 0 ||
        capturedAt > now ||
        now - capturedAt > ABSOLUTE_RESUME_GAP_MS
    ) {
        return false
    }
    if (!accuracy.isFinite() || accuracy <= 0.0 || accuracy > MAX_GUIDANCE_ACCURACY_METERS) {
        return false
    }
    if (
        now >= route.navigationExpiresAt
    ) {
        return false
    }
    return !pointBeyondRoute(
        point,
        route,
        maxOf(MINIMUM_RECALCULATION_EXCESS_METERS, 2.0 * accuracy + RESUME_DISPLACEMENT_MARGIN_METERS) +
            2.0
    )
}

/**
 * Returns false as soon as any segment lies within threshold of point, and true otherwise. Each
 * segment is shifted so the point sits at the origin, in meters, with longitude scaled by the
 * cosine of the point's latitude.
 */
private fun pointBeyondRoute(point: RoutePoint, route: NavigationRoute, threshold: Double): Boolean {
    val metersPerDegree = 111_195.0802335329
    val xScale = metersPerDegree * cos(Math.toRadians(point.latitude))
    val limit = threshold * threshold
    for (index in 0 until route.geometry.lastIndex) {
        val start = route.geometry[index]
        val end = route.geometry[index + 1]
        val ax = wrapLongitude(start.longitude - point.longitude) * xScale
        val bx = ax + wrapLongitude(end.longitude - start.longitude) * xScale
        val ay = (start.latitude - point.latitude) * metersPerDegree
        val by = (end.latitude - point.latitude) * metersPerDegree
        // The gap from the origin to the segment's bounding box is a lower bound on its true
        // distance, so segments beyond it can be skipped without a projection.
        val outsideX = when {
            min(ax, bx) > 0.0 -> min(ax, bx)
            max(ax, bx) < 0.0 -> -max(ax, bx)
            else -> 0.0
        }
        val outsideY = when {
            min(ay, by) > 0.0 -> min(ay, by)
            max(ay, by) < 0.0 -> -max(ay, by)
            else -> 0.0
        }
        if (outsideX * outsideX + outsideY * outsideY > limit) continue
        val segmentX = bx - ax
        val segmentY = by - ay
        // A zero-length segment collapses to its start point. Otherwise the origin is projected
        // onto the line and clamped to the segment's ends.
        val raw = if (segmentX * segmentX + segmentY * segmentY == 0.0) {
            0.0
        } else {
            ((-ax * segmentX - ay * segmentY) / (segmentX * segmentX + segmentY * segmentY))
                .coerceIn(0.0, 1.0)
        }
        val projectedX = ax + raw * segmentX
        val projectedY = ay + raw * segmentY
        if (projectedX * projectedX + projectedY * projectedY <= limit) return false
    }
    return true
}

internal fun bearing(a: RoutePoint, b: RoutePoint): Double {
    val latA = Math.toRadians(a.latitude)
    val latB = Math.toRadians(b.latitude)
    val difference = Math.toRadians(wrapLongitude(b.longitude - a.longitude))
    val x = sin(difference) * cos(latB)
    val y = cos(latA) * sin(latB) -
        sin(latA) * cos(latB) * cos(difference)
    // atan2 returns -180..180 degrees; adding 360 and taking the remainder maps the result into
    // [0, 360).
    return (Math.toDegrees(atan2(x, y)) + 360.0) % 360.0
}

/**
 * Maps a longitude difference into [-180, 180). For example, 350 becomes (890 % 360) - 180 = -10.
 */
internal fun wrapLongitude(value: Double): Double = (value + 540.0) % 360.0 - 180.0

internal fun distance(a: RoutePoint, b: RoutePoint): Double {
    val lat = Math.toRadians(b.latitude - a.latitude)
    val lon = Math.toRadians(wrapLongitude(b.longitude - a.longitude))
    val value = sin(lat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
        sin(lon / 2).pow(2)
    // This is the haversine formula with the mean Earth radius. The clamp keeps rounding from
    // pushing asin or sqrt outside their domain.
    return 6_371_008.8 * 2 * asin(sqrt(value.coerceIn(0.0, 1.0)))
}
