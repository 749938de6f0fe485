/*
 * Pairs a token with a driver id and an expiry timestamp, none optional.
 */
package com.bravatro.delivery.data.remote

data class RemoteCredential(
    val token: String,
    val driverId: String,
    val expiresAt: Long,
)
