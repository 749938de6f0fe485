/*
 * Pushes the current driver's queued operations and incidents to the server in queue order, then
 * refreshes the snapshot if any send reports a change. A permanent API failure is emitted as a
 * message and that item is skipped; a transient or 401 failure stops the whole sync.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.data.OperationStatus

class RemoteDeliveryRepository {

    /**
     * Carries the HTTP status that decides whether the sync stops or continues; for example,
     * status 409 is not transient, so that item is reported and the sync moves on.
     */
    private class ApiFailure(val status: Int, val code: String, override val message: String) :
        Exception(message) {
        /** Network errors, timeouts, rate limiting and server errors are worth retrying later. */
        val transient: Boolean get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

    suspend fun syncPending() {
        guarded {
            // The returned credential is unused here; syncLocked calls requireCredential again to
            // read driverId.
            requireCredential()
            syncLocked()
        }
    }

    /**
     * Pushes the driver's pending operations, then pending incidents. Permanent failures are
     * reported and skipped; transient and 401 failures abort the sync. Refreshes the snapshot
     * when anything was applied.
     */
    private suspend fun syncLocked() {
        val actorId = requireCredential().driverId
        var scopeChanged = false
        // Filters to this driver's pending operations and sends them oldest nominalQueuedAt first.
        account().operations
            .filter { it.driverId == actorId && it.status == OperationStatus.PENDING }
            .sortedBy { it.nominalQueuedAt }
            .forEach { operation ->
                try {
                    if (sendAction(operation)) scopeChanged = true
                } catch (failure: ApiFailure) {
                    // Rethrowing abandons all remaining items and skips the snapshot refresh, even
                    // if earlier sends succeeded.
                    if (failure.transient || failure.status == 401) throw failure
                    emit(failure.message, failure = true)
                }
            }
        // Incidents are sent only after every pending operation has been attempted.
        account().incidentOperations
            .filter { it.driverId == actorId && it.status == OperationStatus.PENDING }
            .sortedBy { it.nominalQueuedAt }
            .forEach { operation ->
                try {
                    if (sendIncident(operation)) scopeChanged = true
                } catch (failure: ApiFailure) {
                    if (failure.transient || failure.status == 401) throw failure
                    emit(failure.message, failure = true)
                }
            }
        if (scopeChanged) fetchSnapshotLocked()
    }
}
