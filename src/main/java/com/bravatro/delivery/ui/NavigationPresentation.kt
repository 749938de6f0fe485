package com.bravatro.delivery.ui

/**
 * Being a data class, equality and copy() cover every field, so a change in any one flag makes
 * instances unequal.
 */
data class NavigationPresentation(
    val instruction: String,
    val maneuverDistance: String?,
    val street: String?,
    val maneuverType: Int?,
    val exitNumber: Int?,
    val minutes: String,
    val distance: String,
    val arrivalTime: String?,
    val remainingSeconds: Double?,
    val isPaused: Boolean,
    val isOffRoute: Boolean,
    val isOffline: Boolean,
    val followingInstruction: String?,
    val followingManeuverType: Int?,
    val isGpsApproximate: Boolean,
    val isForegroundPaused: Boolean,
    val isPreview: Boolean,
    val isPreparing: Boolean,
    val isGpsStale: Boolean
)
