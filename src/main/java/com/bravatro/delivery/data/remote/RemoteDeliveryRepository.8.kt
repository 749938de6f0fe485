/*
 * Records a driver's incident report for a delivery through a remote API and keeps a locally
 * stored account row in step with the server's answer. reportIncident checks the caller and the
 * note, then finds or creates a pending operation in that row. It hands the operation to
 * sendIncident, which posts it and folds the response back into the row. If the server says the
 * delivery left the driver's scope, the delivery is removed and a fresh snapshot is fetched;
 * otherwise the returned incident is merged in. Permanent failures mark the operation FAILED,
 * while transient and 401 failures leave it pending for a retry.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.requireDriver
import com.bravatro.delivery.data.OperationStatus
import org.json.JSONObject

class RemoteDeliveryRepository(
    private val clock: () -> Long,
    private val newId: () -> String,
) {
    /**
     * transient is true for status 0, 408, 429 and any status of 500 or above; such failures leave
     * the operation PENDING so a later call can resend it.
     */
    internal class ApiFailure(
        val status: Int,
        val code: String,
        override val message: String,
    ) : Exception(message) {
        val transient get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

    suspend fun reportIncident(deliveryId: String, note: String) = guarded {
        val actor = requireCredential().driverId
        val row = account()
        val delivery = row.deliveries.firstOrNull { it.id == deliveryId }
            ?: fail("DELIVERY_NOT_FOUND", "La entrega no está disponible para tu cuenta.")
        requireDriver(delivery, actor)
        val cleanNote = note.trim()
        // The length is checked after trimming, so "  ab  " counts as 2 characters and is rejected
        // even though its raw length is 6.
        if (cleanNote.length !in 3..500) fail("INVALID_NOTE", "Escribe una incidencia de entre 3 y 500 caracteres.")
        // Reuse a pending operation for the same note so retries keep the same operation id.
        val pending = row.incidentOperations.firstOrNull {
            it.deliveryId == deliveryId && it.note == cleanNote && it.status == OperationStatus.PENDING
        } ?: RemoteIncidentOperation(newId(), actor, deliveryId, cleanNote, clock()).also {
            updateAccount(row.copy(incidentOperations = row.incidentOperations + it))
        }
        // A scope change makes the local delivery list stale, so a full snapshot refresh follows.
        if (sendIncident(pending)) fetchSnapshotLocked()
    }

    // Returns true when the server reports that the delivery left this driver's scope.
    private suspend fun sendIncident(operation: RemoteIncidentOperation): Boolean {
        val active = requireCredential()
        // The operation must belong to the credential that is active now; if the driver has
        // changed, this aborts before any network call.
        require(active.driverId == operation.driverId)
        return try {
            val body = call("POST", "/deliveries/${safeId(operation.deliveryId)}/incidents", active.token, JSONObject().put("operationId", operation.id).put("note", operation.note))
            // The echoed operationId must match the one sent, otherwise the response is rejected
            // before any local state changes.
            require(RemoteCodec.id(body, "operationId") == operation.id)
            if (body.opt("scopeChanged") == true) {
                require(body.optString("status") == "COMPLETED")
                val current = account()
                val deliveries = current.deliveries.filterNot { it.id == operation.deliveryId }
                val incidents = current.incidentOperations.map { item -> if (item.id == operation.id) item.copy(status = OperationStatus.COMPLETED) else item }
                updateAccount(current.copy(deliveries = deliveries, incidentOperations = incidents, completedResults = current.completedResults + (operation.id to completedAck(operation.id, operation.deliveryId, scopeChanged = true))))
                emit(null, invalidateDeliveries = true)
                true
            } else {
                val incident = RemoteCodec.incident(body.getJSONObject("incident"), active.driverId)
                require(incident.deliveryId == operation.deliveryId && incident.note == operation.note)
                val current = account()
                // associateBy keeps the last entry for each id, so a resent incident replaces the
                // earlier copy instead of duplicating it.
                val incidents = (current.incidents + incident).associateBy { it.id }.values.toList()
                val operations = current.incidentOperations.map { item -> if (item.id == operation.id) item.copy(status = OperationStatus.COMPLETED) else item }
                updateAccount(current.copy(incidents = incidents, incidentOperations = operations, completedResults = current.completedResults + (operation.id to completedAck(operation.id, operation.deliveryId))))
                emit(null, invalidateDeliveries = true)
                false
            }
        } catch (failure: ApiFailure) {
            // Only non-transient, non-401 errors mark the operation FAILED with the server
            // message, and the failure is rethrown in every case.
            if (!failure.transient && failure.status != 401) {
                val current = account()
                updateAccount(current.copy(incidentOperations = account().incidentOperations.map { item ->
                    if (item.id == operation.id) item.copy(status = OperationStatus.FAILED, message = failure.message) else item
                }))
            }
            throw failure
        }
    }

}
