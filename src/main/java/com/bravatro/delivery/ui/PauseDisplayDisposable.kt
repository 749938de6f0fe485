package com.bravatro.delivery.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class PauseDisplayDisposable(
    private val pauseDisplayDelegate: State<() -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the State at dispose time, so the latest callback runs.
     */
    override fun dispose() = pauseDisplayDelegate.value.invoke()
}
