/*
 * Immutable demo state made of drivers, the current driver id, deliveries, queued operations, an
 * online flag, cash movements and incidents. The defaults give an online state with the DemoData
 * drivers, no current driver and empty lists.
 */
package com.bravatro.delivery.data

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DemoData
import com.bravatro.delivery.core.Driver

internal data class DemoSnapshot(
    val drivers: List<Driver> = DemoData.drivers,
    val currentDriverId: String? = null,
    val deliveries: List<Delivery> = emptyList(),
    val pendingOperations: List<PendingOperation> = emptyList(),
    val isOnline: Boolean = true,
    val cashMovements: List<CashMovement> = emptyList(),
    val incidents: List<Incident> = emptyList()
)
