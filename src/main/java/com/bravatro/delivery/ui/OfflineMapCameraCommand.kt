/*
 * Camera commands for the offline map, each carrying a revision so that otherwise identical
 * requests compare as unequal by value.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.offline.OfflineMapBounds

sealed interface OfflineMapCameraCommand {
    val revision: Int

    data class Fit(
        override val revision: Int,
        val bounds: OfflineMapBounds,
    ) : OfflineMapCameraCommand

    data class Zoom(
        override val revision: Int,
        val delta: Double,
    ) : OfflineMapCameraCommand
}
