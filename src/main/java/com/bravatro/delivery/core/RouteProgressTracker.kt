package com.bravatro.delivery.core

import kotlin.math.cos

/**
 * Follows one route: each fix is matched to the nearest point of the geometry and turned into
 * RouteProgress. A precise fix farther from the route than the recalculation threshold, or one
 * that went back along the route by more than it, is evidence for a new route.
 */
class RouteProgressTracker(private var route: NavigationRoute) {
    // Metres along the geometry from its first point to each point.
    private val along = route.geometry.zipWithNext { a, b -> distance(a, b) }
        .runningFold(0.0) { total, segment -> total + segment }
    // Furthest point along the route reached by a precise on-route fix.
    private var furthest: Double? = null

    /** Keeps this tracker (and its progress) when [route] is the same route, taking its new expiry. */
    fun retainForSameRoute(route: NavigationRoute): Boolean {
        if (route.id != this.route.id || route.geometry != this.route.geometry || route.steps != this.route.steps) {
            return false
        }
        this.route = route
        return true
    }

    fun update(point: RoutePoint, accuracy: Double, capturedAt: Long, now: Long): RouteProgress {
        val geometry = route.geometry
        // Nearest segment, projected flat around the fix as pointBeyondRoute does.
        val metersPerDegree = 111_195.0802335329
        val xScale = metersPerDegree * cos(Math.toRadians(point.latitude))
        var segment = 0
        var fraction = 0.0
        var best = Double.POSITIVE_INFINITY
        for (index in 0 until geometry.lastIndex) {
            val start = geometry[index]
            val ax = wrapLongitude(start.longitude - point.longitude) * xScale
            val ay = (start.latitude - point.latitude) * metersPerDegree
            val dx = wrapLongitude(geometry[index + 1].longitude - start.longitude) * xScale
            val dy = (geometry[index + 1].latitude - start.latitude) * metersPerDegree
            val length = dx * dx + dy * dy
            val t = if (length == 0.0) 0.0 else ((-ax * dx - ay * dy) / length).coerceIn(0.0, 1.0)
            val x = ax + t * dx
            val y = ay + t * dy
            if (x * x + y * y < best) {
                best = x * x + y * y
                segment = index
                fraction = t
            }
        }
        val start = geometry[segment]
        val end = geometry[segment + 1]
        val matched = RoutePoint(
            start.latitude + fraction * (end.latitude - start.latitude),
            wrapLongitude(start.longitude + fraction * wrapLongitude(end.longitude - start.longitude))
        )
        val fromRoute = distance(point, matched)
        val position = along[segment] + fraction * (along[segment + 1] - along[segment])
        val routeFraction = (position / along.last()).coerceIn(0.0, 1.0)

        // The step whose geometry holds the matched segment; the maneuver ahead starts the next one.
        val stepIndex = route.steps.indexOfFirst { segment >= it.from && segment < it.to }
            .takeIf { it >= 0 } ?: route.steps.lastIndex
        val step = route.steps[stepIndex]
        val nextStepIndex = (stepIndex + 1).takeIf { it <= route.steps.lastIndex }
        val next = nextStepIndex?.let { route.steps[it] }
        val toManeuver = ((if (next != null) along[step.to] else along.last()) - position).coerceAtLeast(0.0)
        // Direction of travel along the route at the match; a zero-length segment takes the next one.
        val headingSegment = (segment until geometry.lastIndex).firstOrNull { geometry[it] != geometry[it + 1] }
            ?: (segment downTo 0).first { geometry[it] != geometry[it + 1] }

        // Only a fresh fix of guidance accuracy may count as evidence for a recalculation.
        val precise = accuracy.isFinite() && accuracy > 0.0 && accuracy <= MAX_GUIDANCE_ACCURACY_METERS &&
            capturedAt in 0..now && now - capturedAt <= ABSOLUTE_RESUME_GAP_MS
        val threshold = if (precise) {
            maxOf(MINIMUM_RECALCULATION_EXCESS_METERS, 2.0 * accuracy + RESUME_DISPLACEMENT_MARGIN_METERS)
        } else {
            MINIMUM_RECALCULATION_EXCESS_METERS
        }
        val outsideCorridor = precise && fromRoute > threshold
        val wrongDirection = precise && !outsideCorridor && furthest?.let { position < it - threshold } == true
        val offRoute = outsideCorridor || wrongDirection
        if (precise && !offRoute) furthest = maxOf(furthest ?: position, position)

        return RouteProgress(
            distanceFromRouteMeters = fromRoute,
            remainingMeters = route.distanceMeters * (1.0 - routeFraction),
            remainingSeconds = route.durationSeconds * (1.0 - routeFraction),
            instruction = step.instruction,
            shouldRecalculate = offRoute,
            stepIndex = stepIndex,
            nextInstruction = next?.instruction,
            distanceToManeuverMeters = toManeuver,
            maneuverType = next?.maneuverType,
            streetName = next?.streetName,
            exitNumber = next?.exitNumber,
            bearingDegrees = bearing(geometry[headingSegment], geometry[headingSegment + 1]),
            matchedPoint = matched,
            isOffRoute = offRoute,
            locationCapturedAt = capturedAt,
            routeFraction = routeFraction,
            nextStepIndex = nextStepIndex,
            positionAccuracyMeters = accuracy,
            sourcePoint = point,
            isWrongDirection = wrongDirection,
        )
    }
}
