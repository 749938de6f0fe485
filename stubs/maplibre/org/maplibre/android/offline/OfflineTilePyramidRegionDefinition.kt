// Stand-in for MapLibre Android (stubs/maplibre): an offline region given by a style, a box and a zoom range.
package org.maplibre.android.offline

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

class OfflineTilePyramidRegionDefinition(
    val styleURL: String?,
    val bounds: LatLngBounds?,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
    val includeIdeographs: Boolean,
) {
    /** Web Mercator tiles covering the box at each whole zoom from minZoom to maxZoom. */
    internal fun tileCount(): Long {
        val box = bounds ?: return 0L
        return (minZoom.toInt()..maxZoom.toInt()).sumOf { zoom ->
            val n = 1L shl zoom
            val columns = tileX(box.longitudeEast, n) - tileX(box.longitudeWest, n) + 1
            val rows = tileY(box.latitudeSouth, n) - tileY(box.latitudeNorth, n) + 1
            columns * rows
        }
    }

    private fun tileX(longitude: Double, n: Long) =
        floor((longitude + 180.0) / 360.0 * n).toLong().coerceIn(0L, n - 1)

    private fun tileY(latitude: Double, n: Long): Long {
        val radians = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
        return floor((1.0 - ln(tan(radians) + 1.0 / Math.cos(radians)) / PI) / 2.0 * n).toLong().coerceIn(0L, n - 1)
    }
}
