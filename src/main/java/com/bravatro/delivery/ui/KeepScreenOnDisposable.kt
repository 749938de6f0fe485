/*
 * Compose effect cleanup that puts the view's keepScreenOn flag back to the value captured before
 * the effect.
 */
package com.bravatro.delivery.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val view: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previous
    }
}
