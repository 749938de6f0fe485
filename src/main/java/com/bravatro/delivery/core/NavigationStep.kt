/*
 * Immutable value for one navigation step: instruction text, distance in meters, duration in
 * seconds, an integer from/to pair, and optional maneuver details.
 */
package com.bravatro.delivery.core

data class NavigationStep(
    val instruction: String,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val from: Int,
    val to: Int,
    val maneuverType: Int? = null,
    val streetName: String? = null,
    val exitNumber: Int? = null,
)
