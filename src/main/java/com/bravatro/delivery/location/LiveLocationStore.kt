package com.bravatro.delivery.location

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Process-wide GPS state shared by LiveLocationController and LiveLocationService. The last accepted
 * position is kept in preferences so it survives a restart of the app.
 */
object LiveLocationStore {
    private val mutableState = MutableStateFlow(LiveLocationState())
    val state: StateFlow<LiveLocationState> = mutableState.asStateFlow()
    private var preferences: SharedPreferences? = null

    @Synchronized
    fun initialize(context: Context) {
        if (preferences != null) return
        val saved = context.applicationContext.getSharedPreferences("live-location", Context.MODE_PRIVATE)
        preferences = saved
        if (!saved.contains("updatedAt")) return
        // The saved position is shown as the last one; it never counts as a fix of a new turn.
        mutableState.update {
            it.copy(
                driverId = saved.getString("driverId", null),
                latitude = Double.fromBits(saved.getLong("latitude", 0L)),
                longitude = Double.fromBits(saved.getLong("longitude", 0L)),
                accuracyMeters = saved.getFloat("accuracyMeters", 0f),
                updatedAt = saved.getLong("updatedAt", 0L),
            )
        }
    }

    fun stopped(message: String) {
        mutableState.update { it.copy(isTracking = false, statusMessage = message, hasCurrentTurnFix = false) }
    }

    fun prepare(driverId: String) {
        mutableState.update {
            // Another driver's saved position is not shown during this driver's turn.
            val kept = if (it.driverId == driverId) it else LiveLocationState()
            kept.copy(isTracking = true, driverId = driverId, statusMessage = "Buscando señal GPS…", hasCurrentTurnFix = false)
        }
    }

    fun clearSavedLocations() {
        preferences?.edit()?.clear()?.apply()
        mutableState.value = LiveLocationState()
    }

    /** A status for the running turn of driverId; ignored once that turn has stopped. */
    internal fun status(driverId: String, message: String) {
        mutableState.update { if (it.isTracking && it.driverId == driverId) it.copy(statusMessage = message) else it }
    }

    /** An accepted fix of the running turn of driverId becomes the current and saved position. */
    internal fun accept(driverId: String, latitude: Double, longitude: Double, accuracyMeters: Float, capturedAt: Long) {
        val next = mutableState.updateAndGet {
            if (!it.isTracking || it.driverId != driverId) return
            it.copy(
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                updatedAt = capturedAt,
                statusMessage = "GPS activo · posición actualizada",
                hasCurrentTurnFix = true,
            )
        }
        preferences?.edit()
            ?.putString("driverId", next.driverId)
            ?.putLong("latitude", latitude.toRawBits())
            ?.putLong("longitude", longitude.toRawBits())
            ?.putFloat("accuracyMeters", accuracyMeters)
            ?.putLong("updatedAt", capturedAt)
            ?.apply()
    }
}
