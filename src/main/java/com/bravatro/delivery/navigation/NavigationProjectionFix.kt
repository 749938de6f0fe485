/*
 * A GPS position with accuracy and capture time, queued for projection.
 */
package com.bravatro.delivery.navigation

import com.bravatro.delivery.core.RoutePoint

data class NavigationProjectionFix(
    val point: RoutePoint,
    val accuracy: Double,
    val capturedAt: Long
)
