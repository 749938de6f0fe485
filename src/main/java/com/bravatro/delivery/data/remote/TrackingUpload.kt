/*
 * Carries one location fix to upload, tagged with operation id and sequence.
 */
package com.bravatro.delivery.data.remote

data class TrackingUpload(
    val operationId: String,
    val sequence: Long,
    val capturedAt: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val ageAtSendMillis: Long
)
