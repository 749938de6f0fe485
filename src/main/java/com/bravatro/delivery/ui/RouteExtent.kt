/*
 * Returns the route's extent points as computed by navigationRouteExtent.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.RoutePoint

internal suspend fun routeExtent(route: List<RoutePoint>): List<MapPoint> =
    navigationRouteExtent(route)
