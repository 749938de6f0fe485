/*
 * Note filed by a driver about one delivery, with its creation time.
 */
package com.bravatro.delivery.data

data class Incident(
    val id: String,
    val driverId: String,
    val deliveryId: String,
    val note: String,
    val createdAt: Long
)
