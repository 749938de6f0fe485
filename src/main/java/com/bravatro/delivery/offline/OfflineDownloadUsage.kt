/*
 * Request count and byte total used by one offline map download.
 */
package com.bravatro.delivery.offline

internal data class OfflineDownloadUsage(
    val requests: Int = 0,
    val bytes: Long = 0L
)
