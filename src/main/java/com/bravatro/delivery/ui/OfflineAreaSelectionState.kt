/*
 * Pairs a possibly null map center with an integer radiusKm for selecting an offline area.
 */
package com.bravatro.delivery.ui

internal data class OfflineAreaSelectionState(
    val center: MapPoint?,
    val radiusKm: Int
)
