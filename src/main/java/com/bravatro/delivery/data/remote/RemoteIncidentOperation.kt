/*
 * An incident note queued for one driver's delivery, together with its send status.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.data.OperationStatus

/**
 * A new operation starts as PENDING with no error.
 */
data class RemoteIncidentOperation(
    val id: String,
    val driverId: String,
    val deliveryId: String,
    val note: String,
    val createdAt: Long,
    val status: OperationStatus = OperationStatus.PENDING,
    val error: String? = null,
)
