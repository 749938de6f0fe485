/*
 * Tests the in-shift GPS path. Each test answers the permission request by hand, starts
 * LiveLocationService itself, and feeds GPS fixes through the shadow LocationManager after moving
 * device time on. The checks cover the screen's position and status texts, and for a real account
 * also the server's tracking sessions and received locations. In the demo and denied cases nothing
 * is checked on the server.
 */
package com.bravatro.delivery

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.bravatro.delivery.location.LiveLocationService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GpsAppTest : AppTest() {
    /**
     * This is a getter, so it takes the shadow from the current test's application each time it is
     * read.
     */
    private val phoneGps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * The server is filtered again on each read, so every await sees the latest sessions.
     */
    private val ana get() = server.trackingSessions().filter { it.driverId == "drv-ana" }

    /** Taps "Activar GPS en turno" and answers Android's permission dialog as the user would. */
    private fun startGps(allow: Boolean) {
        click("Cuenta")
        click("Activar GPS en turno")
        // Robolectric shows no dialog. The request the activity made is read back here and
        // answered below.
        val request = shadowOf(activity).lastRequestedPermission
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(location.toSet(), request.requestedPermissions.toSet())
        // The package's grant state is set before the result is delivered, so any permission check
        // the app makes afterwards gives the same answer.
        if (allow) shadowOf(app).grantPermissions(*location) else shadowOf(app).denyPermissions(*location)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(location.size) { result })
        idle()
        // When permission is refused, no service start is expected.
        if (!allow) return
        // Android starts the foreground service that the app asked for.
        await("the GPS service") { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records the service start. Here the service is built, created and given
        // a start command (flags 0, startId 1) so that it actually runs.
        Robolectric.buildService(LiveLocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        phoneGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The phone's GPS reports a position measured now, [after] ms of device time later. */
    private fun feed(latitude: Double, accuracy: Float, after: Long = 5_000) {
        SystemClock.sleep(after)
        phoneGps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = -69.9
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            // The fix carries both clocks, wall time and elapsed realtime, set to the moment of
            // the feed.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    @Test
    fun realShiftSendsAcceptedFixesUntilStopped() {
        start()
        type("Usuario", "ana")
        type("Contraseña", "moto-ana-2024")
        click("Entrar con una cuenta real")
        awaitText("B-1001")
        startGps(allow = true)
        // Exactly one session for this driver must be open, meaning endedAt is still null.
        await("the shift on the server") { ana.count { it.endedAt == null } == 1 }

        feed(18.47001, 8f)
        // 18.47001 with accuracy 8 is shown as "18.47001, -69.90000 · ±8 m". The longitude is
        // shown to five decimals.
        awaitText("18.47001, -69.90000 · ±8 m")
        await("the first upload") { server.receivedLocations().size == 1 }
        // Eleven seconds later a coarse fix is refused by the quality gate: the screen says so,
        // the precise position stays and nothing is sent; the next precise fix is sent.
        feed(18.4701, 300f, after = 11_000)
        awaitText("Comprobando la precisión GPS")
        awaitText("18.47001, -69.90000 · ±8 m")
        feed(18.47003, 6f)
        awaitText("18.47003, -69.90000 · ±6 m")
        await("the second upload") { server.receivedLocations().size == 2 }
        // The coarse 18.4701 fix is missing from the list. Both stored fixes have to be marked
        // accepted.
        assertEquals(listOf(18.47001 to "accepted", 18.47003 to "accepted"), server.receivedLocations().map { it.latitude to it.disposition })

        click("Detener GPS")
        awaitText("Activar GPS en turno")
        // single() also fails if more than one session was ever opened.
        await("the shift's end on the server") { ana.single().endedAt != null }
        // After stopping, no further fix is uploaded.
        assertEquals(2, server.receivedLocations().size)
    }

    @Test
    fun demoGpsShowsPositionsWithoutAServer() {
        start()
        click("Explorar con datos de demostración")
        click("Álex Demo")
        startGps(allow = true)
        feed(18.48, 5f)
        awaitText("18.48000, -69.90000 · ±5 m")
        awaitText("GPS activo · posición actualizada")
        click("Detener GPS")
        awaitText("GPS detenido · última posición guardada en este teléfono")
    }

    @Test
    fun deniedPermissionShowsItsMessage() {
        start()
        click("Explorar con datos de demostración")
        click("Álex Demo")
        startGps(allow = false)
        awaitText("El GPS necesita permiso de ubicación. Puedes activarlo desde los ajustes de la app.")
        awaitText("Activar GPS en turno")
    }
}
