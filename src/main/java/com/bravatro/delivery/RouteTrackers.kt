package com.bravatro.delivery

import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.RouteProgressTracker

/**
 * Reuses the existing tracker when it can be kept for [route], otherwise starts a new one.
 */
internal fun selectRouteTracker(
    existingTracker: RouteProgressTracker?,
    route: NavigationRoute,
): RouteProgressTracker {
    // A null tracker, or one that retainForSameRoute rejects, is replaced by a fresh tracker.
    return existingTracker
        ?.takeIf { it.retainForSameRoute(route) }
        ?: RouteProgressTracker(route)
}
