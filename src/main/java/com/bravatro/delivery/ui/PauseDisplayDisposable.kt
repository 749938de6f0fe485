/*
 * Compose effect cleanup that calls whichever pause callback the State holds at disposal time, not
 * at creation.
 */
package com.bravatro.delivery.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class PauseDisplayDisposable(
    private val pauseDisplay: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() = pauseDisplay.value.invoke()
}
