/*
 * Records a delivery's collected and expected amount; isTest defaults to false.
 */
package com.bravatro.delivery.data

data class CashMovement(
    val id: String,
    val driverId: String,
    val deliveryId: String,
    val amountMinor: Long,
    val expectedMinor: Long,
    val createdAt: Long,
    val isTest: Boolean = false,
)
