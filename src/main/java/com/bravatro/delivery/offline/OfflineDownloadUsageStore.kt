/*
 * Persists usage per download; write reports whether the value was saved.
 */
package com.bravatro.delivery.offline

internal interface OfflineDownloadUsageStore {
    fun read(downloadId: Long): OfflineDownloadUsage
    fun write(downloadId: Long, usage: OfflineDownloadUsage): Boolean
    fun delete(downloadId: Long)
}
