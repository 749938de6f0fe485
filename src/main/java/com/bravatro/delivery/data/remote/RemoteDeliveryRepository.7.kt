/*
 * Posts one of a driver's queued delivery actions to the server and folds the acknowledgement into
 * the locally stored account. sendAction checks that the session owns the operation, sends the
 * request, then checks that the reply echoes the operation. Either the delivery has left the
 * driver's scope and is dropped locally, or the returned delivery and optional cash movement are
 * validated and merged. Both paths mark the operation COMPLETED, record a completed result, store
 * the account and emit.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.data.PendingOperation
import org.json.JSONObject

class RemoteDeliveryRepository {
    /**
     * Carries the HTTP status and server error code of a failed call, so the catch block can
     * decide whether to mark the operation FAILED.
     */
    private class ApiFailure(
        val status: Int,
        val code: String,
        override val message: String
    ) : Exception(message) {
        /**
         * Status 0, 408, 429 and anything from 500 up count as transient. For example, 503 is
         * transient while 400 or 409 is not.
         */
        val transient: Boolean get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

    // Sends one pending delivery action and applies the server's reply to the local account.
    // Returns true when the delivery has left the driver's scope.
    private suspend fun sendAction(operation: PendingOperation): Boolean {
        val session = requireCredential()
        // The session's driver must match the operation's driver, otherwise require throws and
        // nothing is sent.
        require(session.driverId == operation.driverId) {
            fail("WRONG_ACTOR", "La operación pertenece a otra cuenta.")
        }
        try {
            val path = "/deliveries/${safeId(operation.deliveryId)}/actions"
            val body = JSONObject()
                .put("operationId", operation.id)
                .put("action", operation.action.name)
                .put("expectedVersion", operation.expectedVersion)
            // The cashMinor field is added only when the operation carries an amount, so actions
            // without cash omit it.
            operation.cashMinor?.let { body.put("cashMinor", it) }
            val ack = call("POST", path, session.token, body)
            // The reply must echo this operation's id with status COMPLETED; any other reply
            // throws before local state changes.
            require(
                RemoteCodec.id(ack, "operationId") == operation.id &&
                    ack.getString("status") == "COMPLETED"
            )
            // Comparing with true means that a missing or non-boolean scopeChanged value takes the
            // normal path below.
            if (ack.opt("scopeChanged") == true) {
                val current = account()
                // The delivery is removed, the operation is completed, and the result is recorded
                // with no version and the scope flag set to true.
                val next = current.copy(
                    deliveries = current.deliveries.filterNot { it.id == operation.deliveryId },
                    operations = current.operations.map {
                        if (it.id == operation.id) it.copy(
                            status = OperationStatus.COMPLETED,
                            failureMessage = null
                        ) else it
                    },
                    completedResults = current.completedResults + (operation
                        .id to completedAck(operation.id, operation.deliveryId, null, true))
                )
                updateAccount(next)
                emit(null, null, true)
                return true
            }
            val delivery = RemoteCodec.delivery(ack.getJSONObject("delivery"), session.driverId)
            // The reply must describe the same delivery, and its version must be strictly newer
            // than the version the action expected.
            require(delivery.id == operation.deliveryId && delivery.version > operation.expectedVersion)
            // Each action must yield exactly one status; for example, PICK_UP must come back as
            // PICKED_UP.
            require(
                delivery.status == when (operation.action) {
                DeliveryAction.ACKNOWLEDGE -> DeliveryStatus.ACKNOWLEDGED
                DeliveryAction.PICK_UP -> DeliveryStatus.PICKED_UP
                DeliveryAction.START_ROUTE -> DeliveryStatus.ON_ROUTE
                DeliveryAction.COMPLETE -> DeliveryStatus.DELIVERED
            })
            val cash = if (ack.has("cashMovement") && !ack.isNull("cashMovement")) {
                RemoteCodec.cash(ack.getJSONObject("cashMovement"), session.driverId)
            } else null
            if (cash != null) {
                // A movement is accepted only on COMPLETE, for this delivery, with the amount that
                // was sent and the same test flag as the delivery.
                require(
                    operation.action == DeliveryAction.COMPLETE &&
                        cash.deliveryId == operation.deliveryId &&
                        operation.cashMinor == cash.amountMinor &&
                        cash.isTest == delivery.isTest
                )
            }
            val current = account()
            val expected = current.deliveries.firstOrNull { it.id == operation.deliveryId }?.amountDueMinor
            // Completing a delivery with a positive stored amount due requires a movement whose
            // expectedMinor equals it. For example, a due of 12500 needs expectedMinor 12500,
            // while a due of 0 or an unknown delivery skips the check.
            require(
                operation.action != DeliveryAction.COMPLETE || expected == null || expected <= 0L ||
                    cash?.expectedMinor == expected
            )
            val cashAccount = cash?.let { movement ->
                val existing = current.cash.firstOrNull { it.id == movement.id }
                // A movement already stored under the same id must be equal, so a resent identical
                // movement passes but a changed one throws.
                require(existing == null || existing == movement)
                // Merge by id so a repeated movement replaces the earlier entry.
                (current.cash + movement).associateBy { it.id }.values.toList()
            } ?: current.cash
            RemoteCodec.validateCash(cashAccount)
            // Only replace the local delivery when the reply is not older than what is stored.
            val existing = current.deliveries.firstOrNull { it.id == delivery.id }
            // A delivery that is not stored locally is not added, and an equal version still
            // replaces the stored copy.
            val deliveries = if (existing != null && existing.version <= delivery.version) {
                current.deliveries.filterNot { it.id == delivery.id } + delivery
            } else current.deliveries
            updateAccount(
                current.copy(
                    deliveries = deliveries,
                    operations = current.operations.map {
                        if (it.id == operation.id) it.copy(
                            status = OperationStatus.COMPLETED,
                            failureMessage = null
                        ) else it
                    },
                    cash = cashAccount,
                    completedResults = current.completedResults + (operation
                        .id to completedAck(operation.id, operation.deliveryId, delivery.version, false))
                )
            )
            emit(null, null, true)
            // Returning false tells the caller that the delivery is still in the driver's scope.
            return false
        } catch (error: ApiFailure) {
            // Transient errors and 401 leave the operation's status untouched; every ApiFailure is
            // rethrown either way.
            if (!error.transient && error.status != 401) {
                val current = account()
                updateAccount(
                    current.copy(
                        operations = account().operations.map {
                            if (it.id == operation.id) it.copy(
                                status = OperationStatus.FAILED,
                                failureMessage = error.message
                            ) else it
                        }
                    )
                )
            }
            throw error
        }
    }
}
