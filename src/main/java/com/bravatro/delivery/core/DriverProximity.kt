/*
 * Pairs a driver's location sample with its computed distance in metres.
 */
package com.bravatro.delivery.core

data class DriverProximity(
    val sample: DriverLocationSample,
    val distanceMeters: Double,
)
