/*
 * Holds a MapLibre MapView together with a mutable released flag.
 */
package com.bravatro.delivery.ui

import org.maplibre.android.maps.MapView

internal class PointMapSession(
    val view: MapView,
) {
    var released = false
}
