/*
 * Cuts the route at the covered fraction and matched point, then encodes those points as line
 * JSON.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.RoutePoint

internal suspend fun coveredRouteLineJson(
    route: List<RoutePoint>,
    routeFraction: Double,
    matchedPoint: RoutePoint
): String = lineFeatures(coveredRoutePoints(route, routeFraction, matchedPoint)).toJson()
