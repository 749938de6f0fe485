/*
 * Completion flag plus an optional progress fraction, which is null when unmeasurable.
 */
package com.bravatro.delivery.offline

data class OfflineMapProgress(
    val complete: Boolean,
    val fraction: Float?,
)
