package com.bravatro.delivery.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Voice output is paused and resumed with the lifecycle, and the controller is closed when this
 * leaves composition.
 */
@Composable
fun rememberNavigationVoiceController(scopeKey: String): NavigationVoiceController {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val controller = remember(context, scopeKey) {
        NavigationVoiceController(context, scopeKey)
    }
    // Keyed on the controller, so a controller replaced by a new context or scopeKey is closed.
    DisposableEffect(controller, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            controller.setResumed(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Applies the current lifecycle state at once instead of waiting for the next event.
        controller.setResumed(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            controller.close()
        }
    }
    return controller
}
