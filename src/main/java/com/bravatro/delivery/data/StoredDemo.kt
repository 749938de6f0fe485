/*
 * Pairs a demo snapshot with a separate operation list, which is empty by default.
 */
package com.bravatro.delivery.data

internal data class StoredDemo(
    val snapshot: DemoSnapshot,
    val operations: List<PendingOperation> = emptyList()
)
