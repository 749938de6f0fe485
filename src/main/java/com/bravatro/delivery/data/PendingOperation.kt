/*
 * Queued delivery action by a driver, carrying the version it expects and an optional cashMinor
 * amount; it starts as PENDING with no error.
 */
package com.bravatro.delivery.data

import com.bravatro.delivery.core.DeliveryAction

data class PendingOperation(
    val id: String,
    val deliveryId: String,
    val driverId: String,
    val action: DeliveryAction,
    val expectedVersion: Int,
    val cashMinor: Long?,
    val createdAt: Long,
    val status: OperationStatus = OperationStatus.PENDING,
    val error: String? = null
)
