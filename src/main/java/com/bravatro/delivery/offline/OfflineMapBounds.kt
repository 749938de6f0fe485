/*
 * Latitude and longitude box of an offline map area; its center is the midpoint of each range.
 */
package com.bravatro.delivery.offline

data class OfflineMapBounds(
    val minLatitude: Double,
    val minLongitude: Double,
    val maxLatitude: Double,
    val maxLongitude: Double
) {
    val centerLatitude: Double get() = (minLatitude + maxLatitude) / 2.0
    val centerLongitude: Double get() = (minLongitude + maxLongitude) / 2.0
}
