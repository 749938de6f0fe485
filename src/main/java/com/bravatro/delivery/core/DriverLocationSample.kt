/*
 * A position report for a driver, with accuracy, timestamp and availability flag.
 */
package com.bravatro.delivery.core

data class DriverLocationSample(
    val driverId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val updatedAt: Long,
    val isAvailable: Boolean,
)
