/*
 * Holds one immutable snapshot of a driver's remote delivery session: driver, deliveries, queued
 * operations, cash movements and incidents, plus sync, sign-in, connectivity and GPS-confirmation
 * fields.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.data.CashMovement
import com.bravatro.delivery.data.Incident
import com.bravatro.delivery.data.PendingOperation

/**
 * Every field has a default, so RemoteDeliveryState() is an empty, signed-out, offline state with
 * no errors; changes are made with copy().
 */
data class RemoteDeliveryState(
    val driver: Driver? = null,
    val deliveries: List<Delivery> = emptyList(),
    val pendingOperations: List<PendingOperation> = emptyList(),
    val cashMovements: List<CashMovement> = emptyList(),
    val incidents: List<Incident> = emptyList(),
    val pendingIncidents: List<RemoteIncidentOperation> = emptyList(),
    val error: String? = null,
    val gpsError: String? = null,
    val lastSyncAt: Long? = null,
    val authenticated: Boolean = false,
    val trackingScopeId: String? = null,
    val isOnline: Boolean = false,
    val confirmedGpsCapturedAt: Long? = null,
    val confirmedGpsAt: Long? = null,
    val confirmedGpsAccuracyMeters: Double? = null,
)
