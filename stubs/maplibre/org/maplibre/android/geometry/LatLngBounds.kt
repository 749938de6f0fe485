// Stand-in for MapLibre Android (stubs/maplibre): a latitude/longitude box given by its four edges.
package org.maplibre.android.geometry

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        @JvmStatic
        fun from(north: Double, east: Double, south: Double, west: Double) = LatLngBounds(north, east, south, west)
    }
}
