/*
 * Compose effect cleanup that detaches a lifecycle observer when the effect leaves composition, so
 * it stops receiving lifecycle events.
 */
package com.bravatro.delivery.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverRemovalDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
