/*
 * Pairs a numeric status with the raw response body as text.
 */
package com.bravatro.delivery.data.remote

data class RemoteResponse(
    val status: Int,
    val body: String,
)
