// Stand-in for MapLibre Android (stubs/maplibre): a saved region; with no tile server, an active download marks its pyramid's tiles complete step by step.
package org.maplibre.android.offline

class OfflineRegion internal constructor(
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
    internal var completedTiles: Long,
    private val owner: OfflineManager,
) {
    private val requiredTiles = definition.tileCount()
    private var observer: OfflineRegionObserver? = null
    private var active = false
    private var deleted = false
    private val step = Runnable { advance() }

    /**
     * No error or tile-limit callback is ever made here, while the real region reports download
     * failures and the tile limit through them.
     */
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String?)
    }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDownloadState(state: Int) {
        owner.handler.removeCallbacks(step)
        active = state == STATE_ACTIVE && !deleted
        if (active) owner.handler.post(step)
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        owner.handler.post { if (deleted) callback.onError("Region deleted") else callback.onStatus(status()) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        setDownloadState(STATE_INACTIVE)
        owner.handler.post {
            if (deleted) {
                callback.onError("Region deleted")
            } else {
                deleted = true
                owner.remove(this)
                callback.onDelete()
            }
        }
    }

    private fun advance() {
        if (!active) return
        completedTiles = minOf(requiredTiles, completedTiles + maxOf(1L, requiredTiles / STEPS))
        owner.save(this)
        val status = status()
        observer?.onStatusChanged(status)
        if (active && !status.isComplete) owner.handler.postDelayed(step, STEP_MILLIS)
    }

    /**
     * Only tiles are counted, and always precisely, while the real status also counts the style,
     * sprites and glyphs and carries the download state.
     */
    private fun status() = OfflineRegionStatus(
        completedResourceCount = completedTiles,
        completedResourceSize = completedTiles * TILE_BYTES,
        completedTileCount = completedTiles,
        requiredResourceCount = requiredTiles,
        isRequiredResourceCountPrecise = true,
    )

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        private const val STEPS = 20L
        private const val STEP_MILLIS = 50L
        /** Nominal size counted for each tile, as no tile is actually fetched. */
        private const val TILE_BYTES = 16_384L
    }
}
