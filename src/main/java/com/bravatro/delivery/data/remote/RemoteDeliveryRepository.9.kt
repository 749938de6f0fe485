/*
 * Coordinates a driver's GPS tracking shift with a remote API: it starts a session, publishes
 * fresh positions and ends the session, keeping the tracking record in the account state. Each
 * public suspend method runs its work inside guarded, and the private helpers ending in Locked are
 * called only from within those blocks. Operation ids are stored in the tracking record before the
 * request goes out, so a retry sends the same id. A stop that is requested while another start is
 * queued first closes the old session and then installs the queued start.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.location.LiveLocationState
import com.bravatro.delivery.network.InternetConnectionStatus
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Clock, id source and connection status can be injected. By default they use wall-clock time,
 * random UUIDs and a connection that always reports AVAILABLE.
 */
internal class RemoteDeliveryRepository(
    private val store: RemoteStore,
    private val credentials: SecureCredentialStore,
    private val client: RestApiClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val internetStatus: () -> InternetConnectionStatus = { InternetConnectionStatus.AVAILABLE },
) {
    private val mutex = Mutex()
    // Starts from a default RemoteDeliveryState, and state exposes it read-only.
    private val mutableState = MutableStateFlow(RemoteDeliveryState())
    val state: StateFlow<RemoteDeliveryState> = mutableState

    // Status 0 stands for no response. For example, 503 and 429 are transient and 404 is not.
    internal class ApiFailure(
        val status: Int,
        val code: String,
        override val message: String,
    ) : Exception(message) {
        // No response, timeout, rate limiting or a server error.
        val transient: Boolean
            get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

    // Returns true once tracking is ready through a new server session, a reused unexpired one or
    // the local fallback. It stays false if the block stops before any of the ready assignments.
    suspend fun startTrackingShift(driverId: String): Boolean {
        // Set once tracking is prepared, either with the server or locally.
        var ready = false
        guarded(gps = true) {
            requireTrackingActor(driverId)
            if (internetStatus() == InternetConnectionStatus.OFFLINE) {
                prepareLocalTrackingLocked()
                ready = true
                return@guarded
            }
            try {
                // A stop left pending from before is completed, and any queued next start is
                // installed, before this start is evaluated.
                if (account().tracking.stopRequested) closeThenPrepareNextTrackingLocked()
                val currentTracking = account().tracking
                // An unexpired session is reused without a request. For example, expiresAt at now
                // + 1000 ms reuses the session.
                if (currentTracking.sessionId != null && currentTracking.expiresAt > clock()) {
                    emit(notice = null)
                    ready = true
                    return@guarded
                }
                // With no start id, a fresh record is created. An expired session keeps its
                // startOperationId but gets a new lease id and loses its session data, so the
                // server sees a new operation.
                if (currentTracking.startOperationId == null) {
                    updateTracking(RemoteTracking(startOperationId = newId(), captureNotBefore = clock()))
                } else if (currentTracking.sessionId != null) {
                    updateTracking(
                        currentTracking.copy(
                            leaseStartOperationId = newId(),
                            sessionId = null,
                            expiresAt = 0L,
                            leaseEndOperationId = null,
                        ),
                    )
                }
                reconcileStart()
                emit(notice = null)
            } catch (exception: ApiFailure) {
                // Only no response or a 5xx falls back to local tracking. 408, 429 and other 4xx
                // failures are rethrown even though they count as transient.
                if (exception.status == 0 || exception.status >= 500) {
                    requireTrackingActor(driverId)
                    prepareLocalTrackingLocked()
                } else {
                    throw exception
                }
            }
            ready = true
        }
        return ready
    }

    // If a stop is pending, this queues a next start id. If nothing has started, it creates a
    // start. Otherwise the record is left unchanged, and the notice is still emitted with notify
    // false.
    private fun prepareLocalTrackingLocked() {
        val currentTracking = account().tracking
        if (currentTracking.stopRequested && currentTracking.nextStartOperationId == null) {
            updateTracking(
                currentTracking.copy(
                    nextStartOperationId = newId(),
                    nextCaptureNotBefore = clock(),
                ),
            )
        } else if (!currentTracking.stopRequested && currentTracking.startOperationId == null) {
            updateTracking(RemoteTracking(startOperationId = newId(), captureNotBefore = clock()))
        }
        emit(
            notice = "GPS local activo. No se está enviando ubicación al restaurante; se reintentará con conexión y una medición reciente.",
            notify = false,
        )
    }

    // The lease id takes priority over the original start id, so a renewed lease never reuses the
    // first start's operation.
    private suspend fun reconcileStart() {
        val credential = requireCredential()
        val tracking = account().tracking
        val operation = tracking.leaseStartOperationId
            ?: tracking.startOperationId
            ?: fail("TRACKING_NOT_STARTED", "Inicia el turno para compartir ubicación.")
        val body = JSONObject()
            .put("operationId", operation)
            .put("deviceId", requireStore().installationId)
        val response = call("POST", "/me/availability/start", credential.token, body)
        val sessionId = RemoteCodec.id(response, "trackingSessionId")
        val expiresAt = RemoteCodec.time(response, "expiresAt")
        // Data from the last publish is cleared because it belonged to the previous session.
        updateTracking(
            tracking.copy(
                sessionId = sessionId,
                expiresAt = expiresAt,
                lastLocationOperationId = null,
                lastPublishedAt = null,
                lastPublishError = null,
            ),
        )
        // The expired session has already been stored when this fails. A session that is already
        // expired is accepted without failure only while a stop is pending.
        if (expiresAt <= clock() && !tracking.stopRequested) fail("TRACKING_EXPIRED", "La sesión GPS ya caducó. Inicia el turno de nuevo.")
    }

    // The default scope is read when the call is made. If the scope changes before guarded runs
    // the block, the publish is dropped.
    suspend fun publishLocation(
        driverId: String,
        location: LiveLocationState,
        expectedTrackingScopeId: String = state.value.trackingScopeId,
    ) = guarded(gps = true) {
        if (state.value.trackingScopeId != expectedTrackingScopeId) return@guarded
        requireTrackingActor(driverId)
        if (internetStatus() == InternetConnectionStatus.OFFLINE) return@guarded
        val tracking = account().tracking
        if (tracking.sessionId == null) return@guarded
        // An expired session is cleared locally and no request is sent. The notice explains
        // whether the session will reconnect.
        if (tracking.expiresAt <= clock()) {
            updateTracking(tracking.copy(sessionId = null, expiresAt = 0L))
            val reason = if (tracking.stopRequested) {
                "La sesión GPS caducó. La posición autodestruida no se envía al restaurante."
            } else {
                "La sesión GPS caducó. Se reconectará y no se usará posición antigua hasta una medición nueva."
            }
            emit(notice = reason)
            return@guarded
        }
        val latitude = location.latitude
        val longitude = location.longitude
        val accuracy = location.accuracyMeters
        val measuredAt = location.capturedAtEpochMillis
        // A position is sent only if it is Available, has all fields set, has accuracy of at most
        // 80 m and was measured no more than 60 s ago. For example, a fix measured 61 s ago is not
        // sent and only emit() runs.
        if (
            location is LiveLocationState.Available && latitude != null && longitude != null &&
            accuracy != null && measuredAt != null && accuracy <= 80.0 && clock() - measuredAt <= 60_000L
        ) {
            val body = JSONObject()
                .put("trackingSessionId", tracking.sessionId)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("accuracyMeters", accuracy)
                .put("capturedAt", RemoteCodec.isoTime(measuredAt))
            // This goes to the client directly with ignoreConflict true, instead of going through
            // call.
            client.call(
                "POST",
                "/me/location",
                requireCredential().token,
                body,
                ignoreConflict = true,
            )
        } else {
            emit()
        }
    }

    suspend fun endTrackingShift(
        driverId: String,
        expectedTrackingScopeId: String = state.value.trackingScopeId,
    ) = guarded(gps = true) {
        if (state.value.trackingScopeId != expectedTrackingScopeId) return@guarded
        // Only an account with the DRIVER role can end tracking.
        if (state.value.account?.role != Role.DRIVER) return@guarded
        endTrackingLocked()
    }

    // A start that has an id but no session is reconciled first, so that the server has a session
    // to end.
    private suspend fun endTrackingLocked(afterStop: RemoteTracking = RemoteTracking()) {
        if (account().tracking.sessionId == null && account().tracking.startOperationId != null) {
            reconcileStart()
        }
        val tracking = account().tracking
        if (tracking.sessionId == null) {
            updateTracking(afterStop)
            return
        }
        // A retry reuses the stored endOperationId. On the first attempt, the new id and
        // stopRequested are saved before the request.
        val operation = tracking.endOperationId ?: newId().also {
            updateTracking(tracking.copy(leaseEndOperationId = null, endOperationId = it, stopRequested = true))
        }
        try {
            val body = JSONObject()
                .put("operationId", operation)
                .put("trackingSessionId", tracking.sessionId)
            call("POST", "/me/availability/end", requireCredential().token, body)
        } catch (exception: ApiFailure) {
            // 410 is treated as a session that has already ended, so afterStop is still applied.
            if (exception.status != 410) throw exception
        }
        updateTracking(afterStop)
    }

    // A queued next start becomes the record installed after the stop, keeping the
    // captureNotBefore it was queued with.
    private suspend fun closeThenPrepareNextTrackingLocked() {
        val previous = account().tracking
        val next = previous.nextStartOperationId?.let { operation ->
            RemoteTracking(startOperationId = operation, captureNotBefore = previous.nextCaptureNotBefore)
        }
        endTrackingLocked(next ?: RemoteTracking())
    }

}
