/*
 * Turns camera commands into at most one camera plan per distinct command, tracking for each map
 * instance whether the first move has happened. Callers invoke next on every update. It resets
 * when handed a different map object, skips a command equal to the last one consumed, and until
 * the first move substitutes valid initial bounds.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.offline.OfflineMapBounds

class OfflineMapCameraCommands {
    private var nativeMap: Any? = null
    private var consumed: OfflineMapCameraCommand? = null
    private var initialized = false

    /**
     * Returns the camera move for [command] on [map], or null when nothing should move.
     * The first move on a map goes to the initial bounds when they are valid.
     */
    fun next(
        map: Any,
        command: OfflineMapCameraCommand?,
        initialBounds: OfflineMapBounds?,
        viewportWidth: Int,
        viewportHeight: Int,
    ): OfflineMapCameraPlan? {
        // Zero-sized viewports return before any state changes, so the command is evaluated again
        // once the view has a size.
        if (viewportWidth <= 0 || viewportHeight <= 0) return null
        if (nativeMap !== map) {
            nativeMap = map
            initialized = false
            consumed = null
        }
        if (initialized && command == consumed) return null

        val initial = offlineCheckedBounds(initialBounds)
        val plan = when (command) {
            is OfflineMapCameraCommand.Fit -> offlineCheckedBounds(command.bounds)?.let { requested ->
                OfflineMapCameraPlan(
                    bounds = if (initialized || initial == null) requested else initial,
                )
            }

            is OfflineMapCameraCommand.Zoom ->
                if (initialized || initial != null) {
                    // The level 10.0 only probes validity and its result is discarded; null
                    // rejects deltas that are zero, non-finite or outside -2..2.
                    offlineMapZoom(10.0, command.delta)?.let {
                        OfflineMapCameraPlan(
                            bounds = if (initialized) null else initial,
                            zoomDelta = command.delta,
                        )
                    }
                } else {
                    null
                }

            null -> initial?.takeIf { !initialized }?.let {
                OfflineMapCameraPlan(bounds = it)
            }
        } ?: run {
            // Before the first move an unusable command stays unconsumed and is retried;
            // afterwards it is recorded and ignored.
            if (initialized) consumed = command
            return null
        }

        initialized = true
        consumed = command
        return plan
    }
}
