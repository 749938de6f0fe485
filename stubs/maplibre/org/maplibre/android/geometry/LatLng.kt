// Stand-in for MapLibre Android (stubs/maplibre): a latitude and longitude in degrees.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
