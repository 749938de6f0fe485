/*
 * Groups a driver's remotely held deliveries, pending operations, cash movements, incidents,
 * incident operations, results and tracking into one immutable value.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.data.CashMovement
import com.bravatro.delivery.data.Incident
import com.bravatro.delivery.data.PendingOperation

/**
 * Only driver is required; the lists and maps default to empty, lastSyncAt to null and tracking to
 * a new RemoteTracking.
 */
data class RemoteAccount(
    val driver: Driver,
    val deliveries: List<Delivery> = emptyList(),
    val operations: List<PendingOperation> = emptyList(),
    val cash: List<CashMovement> = emptyList(),
    val incidents: List<Incident> = emptyList(),
    val incidentOperations: List<RemoteIncidentOperation> = emptyList(),
    val completedResults: Map<String, String> = emptyMap(),
    val lastSyncAt: Long? = null,
    val tracking: RemoteTracking = RemoteTracking(),
    val arrivalOperationIds: Map<String, String> = emptyMap(),
)
