/*
 * Encodes the whole route as line JSON through lineFeatures and toJson.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.RoutePoint

internal suspend fun routeLineJson(route: List<RoutePoint>): String =
    lineFeatures(route).toJson()
