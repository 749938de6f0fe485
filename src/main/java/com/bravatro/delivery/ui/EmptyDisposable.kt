/*
 * A DisposableEffectResult whose dispose does nothing, for effects with nothing to release.
 */
package com.bravatro.delivery.ui

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult { override fun dispose() = Unit }
