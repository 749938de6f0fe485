/*
 * Holds tracking session state as immutable values: operation and session ids, sequence,
 * timestamps and at most one pending upload.
 */
package com.bravatro.delivery.data.remote

/**
 * Every field has a default, so RemoteTracking() is an empty state.
 */
data class RemoteTracking(
    val startOperationId: String? = null,
    val leaseStartOperationId: String? = null,
    val sessionId: String? = null,
    val expiresAt: Long = 0,
    val sequence: Long = 0,
    val pending: TrackingUpload? = null,
    val endOperationId: String? = null,
    val stopRequested: Boolean = false,
    val captureNotBefore: Long = 0,
    val nextStartOperationId: String? = null,
    val nextCaptureNotBefore: Long = 0,
    val lastAcceptedCaptureAt: Long? = null,
    val lastAcceptedAt: Long? = null,
    val lastAcceptedAccuracyMeters: Double? = null
)
