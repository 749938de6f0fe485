// Stand-in for MapLibre Android (stubs/maplibre): camera positions and the updates that move a map's camera, computed in Web Mercator with 512-pixel tiles.
package org.maplibre.android.camera

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/**
 * Unlike MapLibre's CameraPosition, which compares its fields in equals, this one is not a data
 * class and keeps Object equality, so two positions built from the same values are not equal here.
 */
class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
    @JvmField val padding: DoubleArray?,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        constructor(previous: CameraPosition) : this() {
            target = previous.target
            zoom = previous.zoom
            tilt = previous.tilt
            bearing = previous.bearing
            padding = previous.padding
        }

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom.coerceIn(0.0, 25.5) }
        fun tilt(tilt: Double) = apply { this.tilt = tilt.coerceIn(0.0, 60.0) }
        fun bearing(bearing: Double) = apply { this.bearing = (bearing % 360.0 + 360.0) % 360.0 }
        fun padding(left: Double, top: Double, right: Double, bottom: Double) =
            apply { padding = doubleArrayOf(left, top, right, bottom) }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun zoomBy(amount: Double) = CameraUpdate { map ->
        CameraPosition.Builder(map.cameraPosition).zoom(map.cameraPosition.zoom + amount).build()
    }

    /** Centres the bounds in the view minus the padding, at the largest zoom that shows them whole. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) =
        CameraUpdate { map ->
            val west = x(bounds.longitudeWest)
            val east = x(bounds.longitudeEast).let { if (it < west) it + 1.0 else it }
            val north = y(bounds.latitudeNorth)
            val south = y(bounds.latitudeSouth)
            val width = (map.width - paddingLeft - paddingRight).coerceAtLeast(1)
            val height = (map.height - paddingTop - paddingBottom).coerceAtLeast(1)
            val zoom = minOf(log2(width / ((east - west) * 512.0)), log2(height / ((south - north) * 512.0)))
            val centreX = (west + east) / 2.0
            val longitude = (centreX % 1.0) * 360.0 - 180.0
            val latitude = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * (north + south) / 2.0))) - PI / 2.0)
            CameraPosition.Builder(map.cameraPosition)
                .target(LatLng(latitude, longitude))
                .zoom(if (zoom.isFinite()) zoom else 25.5)
                .padding(paddingLeft.toDouble(), paddingTop.toDouble(), paddingRight.toDouble(), paddingBottom.toDouble())
                .build()
        }

    private fun x(longitude: Double) = (longitude + 180.0) / 360.0

    private fun y(latitude: Double): Double {
        val radians = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
        return (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
    }
}
