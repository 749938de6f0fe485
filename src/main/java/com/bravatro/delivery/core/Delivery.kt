/*
 * Holds one delivery as an immutable record; payment status defaults to PAID when amountDueMinor
 * is zero and CASH_DUE otherwise, while destination defaults to null and isTest to false.
 */
package com.bravatro.delivery.core

data class Delivery(
    val id: String,
    val code: String,
    val driverId: String,
    val customerName: String,
    val phone: String,
    val address: String,
    val reference: String,
    val items: List<String>,
    val notes: String,
    val amountDueMinor: Long,
    val currency: String,
    val status: DeliveryStatus,
    val version: Int,
    val kitchenReady: Boolean,
    val assignedAt: Long,
    val updatedAt: Long,
    val paymentStatus: PaymentStatus = if (amountDueMinor == 0L) PaymentStatus.PAID else PaymentStatus.CASH_DUE,
    val destination: DeliveryDestination? = null,
    val isTest: Boolean = false
)
