/*
 * Camera move result: optional bounds to fit, plus a relative zoom step.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.offline.OfflineMapBounds

data class OfflineMapCameraPlan(
    val bounds: OfflineMapBounds?,
    val zoomDelta: Double = 0.0,
)
