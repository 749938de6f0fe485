/*
 * Speaks turn-by-turn guidance while a Compose screen is shown. The composable keeps one
 * controller per context and scopeKey, feeds it the lifecycle owner's resumed state, and closes it
 * when the effect is disposed. Each update call sets the active flag, asks the planner for the
 * next announcement, and speaks it with a flush. A key counts as acknowledged only when speak
 * succeeds. On close, the acknowledged keys are saved in a companion map, and the next controller
 * with the same scopeKey seeds its planner from that map.
 */
package com.bravatro.delivery.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravatro.delivery.core.GuidanceAnnouncementPlanner
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.RouteProgress
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Composable
fun rememberNavigationVoiceController(scopeKey: String): NavigationVoiceController {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on context and scopeKey, so a change to either builds a new controller. The effect
    // below is keyed on the controller, so it then disposes and closes the old one.
    val controller = remember(context, scopeKey) {
        NavigationVoiceController(context, scopeKey)
    }
    DisposableEffect(controller, lifecycleOwner) {
        // The event itself is ignored. Any lifecycle event re-reads the current state, so only
        // RESUMED or higher counts as resumed.
        val observer = LifecycleEventObserver { _, _ ->
            controller.setResumed(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the flag right away rather than waiting for the first event delivered to the
        // observer.
        controller.setResumed(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
        // Runs when the controller or lifecycle owner changes or the composable leaves
        // composition. close() saves the spoken keys before shutting the engine down.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            controller.close()
        }
    }
    return controller
}

/**
 * Speaks the announcements of GuidanceAnnouncementPlanner with Android's TextToSpeech while voice
 * is enabled, guidance runs on a precise fix and the screen is resumed. Announcements already
 * spoken for [scopeKey] are kept when the controller is recreated, so they are not repeated.
 */
class NavigationVoiceController(context: Context, private val scopeKey: String) {
    private val mutableState = MutableStateFlow(NavigationVoiceState())
    internal val state: StateFlow<NavigationVoiceState> = mutableState.asStateFlow()
    /**
     * Starts from the keys saved by an earlier controller with the same scopeKey, or from an empty
     * set when there are none.
     */
    private val planner = GuidanceAnnouncementPlanner(spokenByScope[scopeKey].orEmpty())
    private var initialized = false
    private var resumed = false
    private var closed = false
    private var active = false

    /**
     * The init callback arrives after construction and is skipped once close() has run. Any
     * non-negative setLanguage result counts as available, such as LANG_AVAILABLE or a country
     * match. A negative result means missing or unsupported data and leaves initialized false.
     */
    private val speech: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (closed) return@TextToSpeech
        initialized = status == TextToSpeech.SUCCESS &&
            speech.setLanguage(Locale("es", "DO")) >= TextToSpeech.LANG_AVAILABLE
        mutableState.value = if (initialized) {
            // Reads the active flag as last set by update(), since update records it even before
            // the engine is initialized.
            NavigationVoiceState(ready = true, message = if (active) "Guía por voz activada" else "Voz desactivada")
        } else {
            NavigationVoiceState(message = "La voz en español no está disponible en este teléfono")
        }
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            // A finished or failed utterance clears only the speaking flag. The message still
            // shows the last announcement.
            override fun onDone(utteranceId: String?) {
                mutableState.value = mutableState.value.copy(speaking = false)
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                mutableState.value = mutableState.value.copy(speaking = false)
            }
        })
    }

    /**
     * Pausing stops current speech at once. Resuming speaks nothing until the next update() call.
     */
    fun setResumed(resumed: Boolean) {
        this.resumed = resumed
        if (!resumed) silence()
    }

    fun update(
        route: NavigationRoute?,
        progress: RouteProgress?,
        enabled: Boolean,
        guiding: Boolean,
        precise: Boolean,
        now: Long
    ) {
        if (closed) return
        // Recorded before the initialized check so the init callback can pick the right message.
        active = enabled && guiding && precise && resumed
        if (!initialized) return
        // The message follows the first failed check, in order: enabled, then guiding. Every other
        // cause, including not resumed or a missing route or progress, falls to the last text.
        if (!active || route == null || progress == null) {
            silence()
            mutableState.value = NavigationVoiceState(
                ready = true,
                message = when {
                    !enabled -> "Voz desactivada"
                    !guiding -> "La voz habla cuando inicias la navegación"
                    else -> "Voz en pausa hasta tener un GPS preciso"
                }
            )
            return
        }
        // A null result means there is nothing new to say, so the current state and any playing
        // speech are left alone.
        val announcement = planner.next(route, progress, now) ?: return
        // QUEUE_FLUSH drops whatever is playing or queued. The announcement key doubles as the
        // utterance id. When speak fails, the announcement is not acknowledged, so the planner may
        // offer it again on a later update.
        if (speech.speak(announcement.text, TextToSpeech.QUEUE_FLUSH, null, announcement.key) == TextToSpeech.SUCCESS) {
            planner.acknowledge(route.id, announcement)
            mutableState.value = NavigationVoiceState(ready = true, speaking = true, message = announcement.text)
        }
    }

    /**
     * Safe to call more than once. The keys are saved before shutdown so a controller recreated
     * for this scopeKey won't repeat them.
     */
    fun close() {
        if (closed) return
        closed = true
        spokenByScope[scopeKey] = planner.acknowledgedKeys()
        speech.stop()
        speech.shutdown()
    }

    private fun silence() {
        // stop() is called only on an initialized engine that is marked as speaking. The speaking
        // flag is cleared in every case.
        if (initialized && mutableState.value.speaking) speech.stop()
        mutableState.value = mutableState.value.copy(speaking = false)
    }

    private companion object {
        /**
         * Shared by every controller in the process, keyed by scopeKey. Entries are replaced on
         * close and never removed.
         */
        val spokenByScope = mutableMapOf<String, Set<String>>()
    }
}
