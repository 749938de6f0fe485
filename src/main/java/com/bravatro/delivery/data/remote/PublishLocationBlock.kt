package com.bravatro.delivery.data.remote

import com.bravatro.delivery.location.LiveLocationState
import java.time.Instant
import org.json.JSONObject

private suspend fun RemoteDeliveryRepository.publishLocationBlock(
    expectedTrackingScopeId: String?,
    driverId: String,
    location: LiveLocationState
) {
    val trackedScopeId = expectedTrackingScopeId ?: return
    // Ignore a call scheduled for a driver or tracking scope that is no longer current.
    if ((state.value.driver?.id != driverId || state.value.trackingScopeId != trackedScopeId)) return
    requireTrackingActor(driverId)
    if (!location.isTracking || location.driverId != driverId) {
        fail("WRONG_GPS_ACTOR", "GPS detenido o perteneciente a otra cuenta; no se envió ubicación.")
    }
    val capturedAt = location.updatedAt ?: fail(
        "GPS_NO_FIX",
        "Esperando una ubicación nueva para enviarla al restaurante."
    )
    val latitude = location.latitude ?: fail("GPS_NO_FIX", "Esperando ubicación.")
    val longitude = location.longitude ?: fail("GPS_NO_FIX", "Esperando ubicación.")
    val accuracyMeters = location.accuracyMeters ?: fail(
        "GPS_NO_FIX",
        "La ubicación no indica precisión."
    )
    // Throws IllegalArgumentException for coordinates out of range, non-finite values or
    // non-positive accuracy.
    require(
        latitude.isFinite() &&
            latitude in -90.0..90.0 &&
            longitude.isFinite() &&
            longitude in -180.0..180.0 &&
            accuracyMeters.isFinite() &&
            accuracyMeters > 0f
    )
    val captured = clock()
    // A fix must not be in the future or more than 60 s old, e.g. captured 100_000 and capturedAt
    // 30_000 gives 70_000 and fails.
    if (capturedAt < 0 || capturedAt > captured || captured - capturedAt > 60_000L) {
        fail("GPS_STALE", "La ubicación es antigua o tiene hora incorrecta; no se reenvió como actual.")
    }
    var tracking = account().tracking
    // Fixes older than the start boundary of the current shift, or of the queued next one, are
    // rejected.
    if (capturedAt < if (tracking.nextStartOperationId != null) {
            tracking.nextCaptureNotBefore
        } else {
            tracking.captureNotBefore
        }
    ) {
        fail(
            "GPS_PREVIOUS_SHIFT",
            "Esperando una medición nueva de este turno; no se reenvió una posición anterior."
        )
    }
    // A stop with a queued next start is closed first, then tracking is reread.
    if (tracking.stopRequested && tracking.nextStartOperationId != null) {
        closeThenPrepareNextTrackingLocked()
        tracking = account().tracking
    }
    if (tracking.stopRequested || tracking.startOperationId == null) {
        fail(
            "TRACKING_EXPIRED",
            "GPS local activo, pero el turno del servidor necesita iniciarse de nuevo."
        )
    }
    // A missing or expired session gets a fresh start id and is reconciled before sending.
    if (tracking.sessionId == null || tracking.expiresAt <= captured) {
        if (tracking.sessionId != null) {
            updateTracking(
                tracking.copy(
                    startOperationId = newId(),
                    sessionId = null,
                    expiresAt = 0L,
                    pending = null,
                    endOperationId = null
                )
            )
        }
        reconcileStart()
        tracking = account().tracking
    }
    // Age is checked again because reconciling the start can take time.
    val sendTime = clock()
    if (capturedAt > sendTime || sendTime - capturedAt > 60_000L) {
        fail(
            "GPS_STALE",
            "La ubicación dejó de ser reciente mientras se recuperaba la conexión; esperando una medición nueva."
        )
    }
    // Resend the same pending upload when the fix has not changed, so the server can deduplicate it.
    val upload = tracking.pending?.takeIf {
        it.capturedAt == capturedAt &&
            it.latitude == latitude &&
            it.longitude == longitude &&
            it.accuracyMeters == accuracyMeters.toDouble()
    } ?: run {
        // addExact throws on Long overflow, and the sequence must also stay within Int range.
        val sequence = Math.addExact(tracking.sequence, 1L)
        if (sequence > Int.MAX_VALUE.toLong()) {
            fail("TRACKING_SEQUENCE", "Reinicia el turno GPS antes de continuar.")
        }
        TrackingUpload(
            operationId = newId(),
            sequence = sequence,
            capturedAt = capturedAt,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters.toDouble(),
            ageAtSendMillis = sendTime - capturedAt
        ).also { updateTracking(tracking.copy(sequence = sequence, pending = it)) }
    }
    val body = JSONObject()
        .put("operationId", upload.operationId)
        .put("trackingSessionId", tracking.sessionId)
        .put("sequence", upload.sequence)
        .put("capturedAt", Instant.ofEpochMilli(upload.capturedAt).toString())
        .put("ageAtSendMillis", upload.ageAtSendMillis)
        .put("latitude", upload.latitude)
        .put("longitude", upload.longitude)
        .put("accuracyMeters", upload.accuracyMeters)
    try {
        val accessToken = requireCredential().token
        val response = call("POST", "/me/location", accessToken, body) as JSONObject
        // The response must echo this upload's operation, session and sequence.
        require(
            RemoteCodec.id(response, "operationId") == upload.operationId &&
                RemoteCodec.id(response, "trackingSessionId") == tracking.sessionId &&
                RemoteCodec.exactLong(response, "sequence") == upload.sequence
        )
        val disposition = response.getString("disposition")
        require(disposition == "accepted" || disposition == "discarded_stale")
        require(RemoteCodec.exactLong(response, "capturedAt") == upload.capturedAt)
        val expiresAt = if (response.has("expiresAt")) {
            RemoteCodec.time(response, "expiresAt")
        } else {
            tracking.expiresAt
        }
        // Tracking is reread because it may have changed during the request.
        val current = account().tracking
        val accepted = disposition == "accepted"
        updateTracking(
            current.copy(
                expiresAt = expiresAt,
                pending = null,
                lastLocationAt = if (accepted) upload.capturedAt else null,
                lastLocationAcceptedAt = if (accepted) clock() else null,
                lastAccuracyMeters = if (accepted) upload.accuracyMeters else null
            )
        )
        emit(
            status = if (disposition == "discarded_stale") {
                "El servidor descartó una ubicación antigua; esperando una medición nueva."
            } else {
                null
            }
        )
    } catch (failure: RemoteDeliveryRepository.ApiFailure) {
        // On 410, expiresAt 0 sends the next publish through the restart path and drops the
        // pending upload.
        if (failure.status == 410) {
            updateTracking(
                account().tracking.copy(
                    expiresAt = 0L,
                    pending = null
                )
            )
        }
        // Other failures keep pending, so a retry resends the same upload.
        throw failure
    }
}
