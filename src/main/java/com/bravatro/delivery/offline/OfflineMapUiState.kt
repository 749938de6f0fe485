/*
 * Screen state holding the region list, the busy and error flags, and the metered-download
 * preference.
 */
package com.bravatro.delivery.offline

data class OfflineMapUiState(
    val regions: List<OfflineMapRegionUi> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val allowMetered: Boolean = false,
    val initialized: Boolean = false,
)
