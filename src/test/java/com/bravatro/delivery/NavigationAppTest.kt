package com.bravatro.delivery

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import com.bravatro.delivery.location.LiveLocationService
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class NavigationAppTest : AppTest() {
    /** 10 s on, the phone's GPS reports a precise position (by default on B-1003's street); the app sends it to the server. */
    private fun position(latitude: Double, longitude: Double = -69.8830) {
        SystemClock.sleep(10_000)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val sent = server.receivedLocations().size
        await("the position on the server") { server.receivedLocations().size > sent }
    }

    /** The phone keeps reporting the same position, as GPS does, until the screen shows [text]. */
    private fun positionUntil(text: String, latitude: Double, longitude: Double = -69.8830) {
        repeat(3) {
            position(latitude, longitude)
            val until = System.currentTimeMillis() + 8_000
            while (System.currentTimeMillis() < until) {
                idle()
                if (texts().any { it.contains(text) }) return
                Thread.sleep(20)
            }
        }
        awaitText(text)
    }

    @Test
    fun onRouteDeliveryIsGuidedFromItsRouteToTheArrival() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "DO"))
        start()
        type("Usuario", "ana")
        type("Contraseña", "moto-ana-2024")
        click("Entrar con una cuenta real")
        click("Cuenta")
        click("Activar GPS en turno")
        await("the GPS service") { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(LiveLocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // 1 km south of B-1003's destination (18.4760, -69.8830).
        position(18.4670)
        click("Mis entregas")
        click("Ver punto", after = "B-1003")
        awaitText("Calcula la ruta para este pedido.")
        // Starting guidance calculates the route from the server-confirmed position.
        click("Iniciar")
        awaitText("Preparando las indicaciones")
        positionUntil("670 m", 18.4700)
        assertTrue(texts().containsAll(listOf("Guía activa", "SIGUE LA RUTA", "Destino cercano: comprueba la dirección", "2 min")))
        positionUntil("340 m", 18.4730)

        // The phone's speech engine starts, then the voice toggle speaks the announcement.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        click("Activar indicaciones de voz")
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        await("the announcement") { speech.lastSpokenText != null }
        assertEquals("Guía por voz activada. Sigue el recorrido indicado.", speech.lastSpokenText)

        // 316 m east of the route: a new route is calculated from there, and the next fix follows it (460 m left).
        positionUntil("460 m", 18.4730, -69.8800)

        click("He llegado")
        awaitText("Llegada registrada")
        assertNotNull(server.arrivedAt("del-1003"))
    }
}
