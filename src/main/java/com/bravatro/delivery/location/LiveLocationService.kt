package com.bravatro.delivery.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ServiceCompat

/**
 * Foreground service of a GPS turn: reads the phone's GPS and network providers, passes each
 * position through the capture-time check and the quality gate, and writes LiveLocationStore.
 * Guidance asks the providers for a position every second instead of every five.
 */
class LiveLocationService : Service() {
    private val gate = LocationFixQualityGate()
    private var driverId: String? = null
    private var guidance = false
    private var providers = emptyList<String>()
    private val manager get() = getSystemService(LOCATION_SERVICE) as LocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        override fun onProviderEnabled(provider: String) = showProviderStatus()
        override fun onProviderDisabled(provider: String) = showProviderStatus()
        @Deprecated("Only called before API 29") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requested = intent?.getStringExtra("driver_id")
        when (intent?.action) {
            "com.bravatro.delivery.location.START" -> start(requested)
            "com.bravatro.delivery.location.GUIDANCE" -> if (requested != null && requested == driverId) {
                guidance = intent.getBooleanExtra("guidance", false)
                requestUpdates()
            }
        }
        // A guidance change that finds no running turn has nothing to do.
        if (driverId == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun start(requested: String?) {
        // startForegroundService obliges startForeground before anything else, even to fail.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (e: SecurityException) {
            return fail(requested, PERMISSION_MESSAGE)
        }
        driverId = requested ?: return
        // Each turn judges its fixes afresh.
        gate.reset()
        requestUpdates()
    }

    private fun requestUpdates() {
        manager.removeUpdates(listener)
        val interval = if (guidance) 1_000L else 5_000L
        // With only approximate permission the GPS provider may refuse; the network one still serves.
        providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
            it in manager.allProviders && try {
                manager.requestLocationUpdates(it, interval, 0f, listener, Looper.getMainLooper())
                true
            } catch (e: SecurityException) {
                false
            }
        }
        if (providers.isEmpty()) fail(driverId, PERMISSION_MESSAGE) else showProviderStatus()
    }

    private fun showProviderStatus() {
        val id = driverId ?: return
        LiveLocationStore.status(
            id,
            if (providers.any { manager.isProviderEnabled(it) }) {
                "Buscando señal GPS…"
            } else {
                "Activa la ubicación del teléfono para compartir tu posición."
            }
        )
    }

    private fun onFix(location: Location) {
        val id = driverId ?: return
        val now = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtimeNanos()
        val capturedAt = assessLocationFixTime(location.time, location.elapsedRealtimeNanos, now, nowElapsed).capturedAt
            ?: return LiveLocationStore.status(id, LocationQualityRejection.INVALID_FIX.message)
        val decision = gate.evaluate(
            LocationQualityFix(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                capturedAt = capturedAt,
                elapsedRealtimeNanos = location.elapsedRealtimeNanos,
            ),
            now,
            nowElapsed,
        )
        if (decision.accepted) {
            LiveLocationStore.accept(id, location.latitude, location.longitude, location.accuracy, capturedAt)
        } else {
            LiveLocationStore.status(id, requireNotNull(decision.rejection).message)
        }
    }

    private fun fail(id: String?, message: String) {
        if (id != null && LiveLocationStore.state.value.driverId == id) LiveLocationStore.stopped(message)
        driverId = null
        stopSelf()
    }

    private fun notification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "GPS en turno", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Aviso fijo mientras se comparte tu ubicación durante el turno."
            }
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("GPS en turno")
            .setContentText("Compartiendo tu ubicación mientras dura el turno.")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    override fun onDestroy() {
        manager.removeUpdates(listener)
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "live-location"
        const val NOTIFICATION_ID = 320
        const val PERMISSION_MESSAGE = "No se pudo iniciar el GPS con los permisos actuales. Revisa los permisos de ubicación."
    }
}
