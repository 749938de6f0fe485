/*
 * Checks LiveLocationController together with LiveLocationService under Robolectric.
 * `controller.start` checks location permission and starts the service, which the test builds from
 * the recorded start intent so that it posts its foreground notification. Fixes injected through
 * the shadow LocationManager update `controller.state`. Turning providers off and stopping the
 * controller change the status message, while the last position is kept.
 */
package com.bravatro.delivery.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveLocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = LiveLocationController(app)
    private val phoneGps = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Each fix is stamped with the current wall and elapsed clocks, so it counts as fresh. The
     * sleep moves Robolectric's clock 5 s past the previous fix, and idling the main looper
     * delivers the location callback before state is read.
     */
    private fun feed(latitude: Double, accuracy: Float) {
        SystemClock.sleep(5_000)
        phoneGps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = -3.7
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun turnShowsAcceptedFixesAndProviderStatusUntilStopped() {
        // Only coarse location is granted, and that is enough for `start` to return true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(controller.start("driver-1"))
        // The service must be created and sent a start command before its foreground notification
        // exists.
        val service = Robolectric.buildService(LiveLocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // A fix with 8 m accuracy is accepted and becomes the current turn's position.
        feed(40.4, 8f)
        controller.state.value.let {
            assertTrue(it.isTracking && it.hasCurrentTurnFix)
            assertEquals(40.4, it.latitude!!, 0.0)
            assertEquals(8f, it.accuracyMeters)
        }

        // Both the GPS and network providers are turned off, so the status message asks the driver
        // to turn on the phone's location.
        phoneGps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        phoneGps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Activa la ubicación del teléfono para compartir tu posición.", controller.state.value.statusMessage)

        controller.stop()
        service.destroy()
        // A fix that arrives after stop and destroy changes nothing: tracking is off and the
        // latitude stays 40.4.
        feed(40.5, 8f)
        controller.state.value.let {
            assertFalse(it.isTracking || it.hasCurrentTurnFix)
            assertEquals(40.4, it.latitude!!, 0.0)
            assertEquals("GPS detenido · última posición guardada en este teléfono", it.statusMessage)
        }
    }

    @Test
    fun deniedPermissionStartsNothing() {
        // With no location permission granted, `start` returns false, starts no service and
        // explains the permission needed.
        assertFalse(controller.start("driver-1"))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(
            "El GPS necesita permiso de ubicación. Puedes conceder ubicación aproximada o precisa.",
            controller.state.value.statusMessage,
        )
    }
}
