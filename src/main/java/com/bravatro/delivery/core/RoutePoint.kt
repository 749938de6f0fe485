/*
 * Geographic coordinate in degrees whose constructor rejects out-of-range values.
 */
package com.bravatro.delivery.core

data class RoutePoint(
    val latitude: Double,
    val longitude: Double,
) {
    init {
        // Bounds are inclusive; anything outside, including NaN, throws IllegalArgumentException.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
    }
}
