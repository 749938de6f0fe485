/*
 * Holds one immutable snapshot of what the delivery screen shows: drivers and deliveries, the
 * selected delivery, sync counts and problems, connectivity, cash totals, notification and GPS
 * state. As a data class, updates are expected through copy(), and equal values compare equal.
 * Every field has a default, so a bare instance is a starting state: loading, online, demo mode,
 * unauthenticated, GPS off.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.network.InternetConnectionStatus

/**
 * Cash fields ending in Minor are Long amounts in minor units, with test cash totals and their
 * count kept apart from real ones; GPS position fields stay null until a reading is stored.
 */
data class DeliveryUiState(
    val drivers: List<Driver> = emptyList(),
    val currentDriver: Driver? = null,
    val deliveries: List<Delivery> = emptyList(),
    val selectedDeliveryId: String? = null,
    val pendingOperations: Int = 0,
    val pendingDeliveryIds: Set<String> = emptySet(),
    val failedOperations: Int = 0,
    val syncProblems: List<String> = emptyList(),
    val isOnline: Boolean = true,
    val internetStatus: InternetConnectionStatus = InternetConnectionStatus.ONLINE,
    val internetRestored: Boolean = false,
    val restaurantCheckPending: Boolean = false,

    val cashCollectedMinor: Long = 0,
    val cashDifferenceMinor: Long = 0,
    val testCashCollectedMinor: Long = 0,
    val testCashDifferenceMinor: Long = 0,
    val testCashCount: Int = 0,

    val navigation: NavigationUiState? = null,
    val notificationAvailable: Boolean = false,
    val notificationsEnabled: Boolean = false,
    val notificationBusy: Boolean = false,
    val notificationStatus: String = "Los avisos de pedidos se comprueban al iniciar sesión.",
    val openDeliveriesRequest: Long = 0,
    val message: String? = null,
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val storageError: Boolean = false,

    val isTracking: Boolean = false,
    val gpsStopPending: Boolean = false,
    val gpsStatus: String = "GPS desactivado",
    val gpsLatitude: Double? = null,
    val gpsLongitude: Double? = null,
    val gpsAccuracyMeters: Float? = null,
    val gpsUpdatedAt: Long? = null,

    val isDemo: Boolean = true,
    val authenticated: Boolean = false,
    val lastSyncAt: Long? = null,

    val serverGpsError: String? = null,
    val gpsHasCurrentTurnFix: Boolean = false,
)
