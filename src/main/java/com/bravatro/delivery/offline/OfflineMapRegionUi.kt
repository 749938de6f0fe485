/*
 * Display snapshot of one saved region: its status, optional progress fraction, size in bytes,
 * bounds and an optional message.
 */
package com.bravatro.delivery.offline

data class OfflineMapRegionUi(
    val id: Long,
    val name: String,
    val status: OfflineMapRegionStatus,
    val progress: Float?,
    val downloadedBytes: Long,
    val bounds: OfflineMapBounds,
    val savedAt: Long,
    val message: String? = null,
    val canResume: Boolean = true,
)
