/*
 * Checks NavigationVoiceController against Robolectric's TextToSpeech shadow. The test makes the
 * es-DO locale available, completes engine setup by hand and marks the controller as resumed. It
 * then checks four things: an update with the third flag false says nothing, with it true the next
 * announcement is spoken and shown in state, the same announcement is not repeated a second later,
 * and `close` shuts the engine down.
 */
package com.bravatro.delivery.navigation

import android.app.Application
import android.speech.tts.TextToSpeech
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.NavigationStep
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.core.RouteProgressTracker
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationVoiceControllerTest {
    @Test
    fun speaksTheNextAnnouncementOnceWhileEnabledAndGuiding() {
        val now = 1_000_000L
        val route = NavigationRoute(
            "route-1", "delivery-1", 1, 1L,
            listOf(RoutePoint(19.0, -70.0), RoutePoint(19.005, -70.0), RoutePoint(19.005, -69.995)),
            listOf(
                NavigationStep("Sigue recto", 556.0, 60.0, 0, 1),
                NavigationStep("Gira a la derecha", 525.0, 60.0, 1, 2, maneuverType = 1)
            ),
            1_081.0, 120.0, now, now + 600_000L
        )
        // At latitude 19.003 on the north leg the driver is 0.002° (about 222 m) before the
        // corner, which the controller announces as "En 200 metros".
        val progress = RouteProgressTracker(route).update(RoutePoint(19.003, -70.0), 8.0, now, now)
        // The locale is registered before the controller creates its engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "DO"))
        val controller = NavigationVoiceController(RuntimeEnvironment.getApplication(), "driver:delivery-1:1")
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not call the init listener by itself, so the test reports success by
        // hand.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        controller.setResumed(true)

        // The only difference between the first two updates is the third argument; with it false,
        // nothing is spoken.
        controller.update(route, progress, false, true, true, now)
        assertNull(speech.lastSpokenText)
        controller.update(route, progress, true, true, true, now)
        assertEquals("En 200 metros. Gira a la derecha", speech.lastSpokenText)
        assertEquals("En 200 metros. Gira a la derecha", controller.state.value.message)
        controller.update(route, progress, true, true, true, now + 1_000)
        // A second update with the same progress one second later leaves one spoken text.
        assertEquals(1, speech.spokenTextList.size)
        controller.close()
        // `close` must shut down the TextToSpeech engine.
        assertEquals(true, speech.isShutdown)
    }
}
