/*
 * Starts, stops and tunes a foreground location service for one driver, and exposes the shared
 * LiveLocationStore state. start checks the driver id and the permission, keeps a running session
 * for the same driver, and stops a session for a different driver. It then prepares the store and
 * sends the START intent. Any failure leaves the store stopped with a Spanish message for the
 * user.
 */
package com.bravatro.delivery.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import kotlinx.coroutines.flow.StateFlow

class LiveLocationController(context: Context) {
    private val appContext = context.applicationContext
    val state: StateFlow<LiveLocationState> = LiveLocationStore.state

    init {
        LiveLocationStore.initialize(appContext)
    }

    fun start(driverId: String): Boolean {
        // Blank ids and ids over 200 characters stop any current session and return false, so a
        // 201-character id is refused.
        val validDriverId = driverId.takeIf { it.isNotBlank() && it.length <= 200 } ?: run {
            stop()
            LiveLocationStore.stopped("Selecciona un perfil válido antes de iniciar el GPS.")
            return false
        }
        if (!hasLocationPermission(appContext)) {
            stop()
            LiveLocationStore.stopped("El GPS necesita permiso de ubicación. Puedes conceder ubicación aproximada o precisa.")
            return false
        }
        val current = state.value
        // A repeated start for the driver already tracked returns true without touching the
        // service.
        if (current.isTracking && current.driverId == validDriverId) return true
        if (current.isTracking) stop()

        // The store learns the new driver before the service is asked to start.
        LiveLocationStore.prepare(validDriverId)
        return try {
            appContext.startForegroundService(
                Intent(appContext, LiveLocationService::class.java)
                    .setAction("com.bravatro.delivery.location.START")
                    .putExtra("driver_id", validDriverId)
            )
            true
        } catch (e: SecurityException) {
            LiveLocationStore.stopped("No se pudo iniciar el GPS con los permisos actuales. Revisa los permisos de ubicación.")
            false
        } catch (e: IllegalStateException) {
            LiveLocationStore.stopped("Abre la app e inicia el GPS mientras está visible.")
            false
        }
    }

    fun stop() {
        // The stopped state is written before stopService, so the state changes even if that call
        // throws. In that case the message is replaced.
        LiveLocationStore.stopped("GPS detenido · última posición guardada en este teléfono")
        try {
            appContext.stopService(Intent(appContext, LiveLocationService::class.java))
        } catch (e: SecurityException) {
            LiveLocationStore.stopped("No se pudo detener el servicio. Revisa la aplicación desde Ajustes.")
        }
    }

    fun setGuidance(enabled: Boolean) {
        val current = state.value
        // Only works while tracking a known driver. It uses a plain startService, and failures are
        // swallowed, so the state stays unchanged.
        if (!current.isTracking || current.driverId == null) return
        try {
            appContext.startService(
                Intent(appContext, LiveLocationService::class.java)
                    .setAction("com.bravatro.delivery.location.GUIDANCE")
                    .putExtra("driver_id", current.driverId)
                    .putExtra("guidance", enabled)
            )
        } catch (e: SecurityException) {
            // ignored
        } catch (e: IllegalStateException) {
            // ignored
        }
    }

    fun clearSavedLocations() {
        // Tracking is stopped before the saved locations are cleared.
        stop()
        LiveLocationStore.clearSavedLocations()
    }

    companion object {
        /**
         * Either the fine or the coarse grant is enough, and background location is not checked.
         */
        internal fun hasLocationPermission(context: Context): Boolean {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
}
