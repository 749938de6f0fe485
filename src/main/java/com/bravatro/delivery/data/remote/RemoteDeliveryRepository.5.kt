/*
 * Moves a driver's delivery through the remote API, either by confirming arrival or by performing
 * a delivery action. Both methods run their body inside guarded. Each reloads the account, checks
 * that the delivery belongs to the credential's driver, and saves an operation id in the account
 * before any request, so a repeated call reuses that id. Arrival is posted at once, and the
 * server's reply is checked before the navigation cache is updated. Other actions are stored as
 * pending operations, then sent, and the snapshot is refreshed only when sending succeeds.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.nextAction
import com.bravatro.delivery.core.parseAmountMinor
import com.bravatro.delivery.core.requireDriver
import com.bravatro.delivery.core.transition
import com.bravatro.delivery.core.validateCashDeclaration
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.data.PendingOperation
import org.json.JSONObject

class RemoteDeliveryRepository(
    internal val clock: () -> Long,
    internal val newId: () -> String,
    private val navigationCache: NavigationRouteCache,
) {
    /** Registra la llegada al destino y devuelve la marca de tiempo confirmada por el servidor. */
    suspend fun arrive(deliveryId: String, expectedVersion: Int): Long {
        // Set inside the block and read afterwards; if the block ends without assigning it, the
        // final requireNotNull throws.
        var arrivedAt: Long? = null
        guarded {
            val credential = requireCredential()
            val account = account()
            val delivery = account.deliveries.firstOrNull { it.id == deliveryId }
                ?: fail("DELIVERY_NOT_FOUND", "Este pedido ya no está disponible para tu cuenta.")
            requireDriver(delivery, credential.driverId)
            // Only the exact version the caller saw is accepted: expectedVersion 4 against a
            // stored version 5 fails with VERSION_CONFLICT.
            if (delivery.version != expectedVersion || delivery.status != DeliveryStatus.ON_ROUTE) {
                fail("VERSION_CONFLICT", "La llegada requiere un pedido vigente en camino.")
            }
            // One key per delivery and version, so a later version gets a new key and a fresh
            // operation id.
            val key = "${safeId(deliveryId)}_$expectedVersion"
            // El mismo id de operación se reutiliza para la misma versión; solo se guardan los 500 más recientes.
            val operationId = account.arrivalOperationIds[key] ?: newId().also { id ->
                updateAccount(
                    account.copy(
                        arrivalOperationIds = (account.arrivalOperationIds + (key to id)).entries.toList()
                            .takeLast(500).associate { it.key to it.value }
                    )
                )
            }
            val json = call(
                "POST", "/deliveries/${safeId(deliveryId)}/arrival", credential.token,
                JSONObject().put("operationId", operationId).put("expectedVersion", expectedVersion)
            )
            // The reply must echo the same operationId and report COMPLETED, otherwise require
            // throws IllegalArgumentException.
            require(RemoteCodec.id(json, "operationId") == operationId && RemoteCodec.text(json, "status", 30) == "COMPLETED")
            // Arrival must leave the delivery version unchanged.
            require(RemoteCodec.exactInt(json, "deliveryVersion") == expectedVersion)
            // The timestamp must be positive and at most 60 000 ms ahead of the local clock.
            arrivedAt = RemoteCodec.exactLong(json, "arrivedAt").also { require(it > 0L && it <= clock() + 60_000) }
            // The cache is touched only after every reply check has passed.
            navigationCache.markArrived(credential.driverId, delivery, requireNotNull(arrivedAt))
            emit(null, null, true)
        }
        return requireNotNull(arrivedAt)
    }

    /** Registra la acción como operación pendiente, la envía y refresca el estado si el envío tuvo éxito. */
    suspend fun performAction(deliveryId: String, action: DeliveryAction, cashInput: String?) = guarded {
        val credential = requireCredential()
        val account = account()
        val delivery = account.deliveries.firstOrNull { it.id == deliveryId }
            ?: fail("DELIVERY_NOT_FOUND", "Actualiza tus entregas; esta entrega no está disponible para tu cuenta.")
        requireDriver(delivery, credential.driverId)
        // Cash is computed only for COMPLETE; blank input is allowed only when amountDueMinor is
        // 0, which records 0.
        val cashMinor = if (action == DeliveryAction.COMPLETE) {
            if (cashInput.isNullOrBlank()) {
                if (delivery.amountDueMinor == 0L) 0L
                else fail("CASH_REQUIRED", "Declara el efectivo recibido antes de cerrar la entrega.")
            } else parseAmountMinor(cashInput)
        } else null
        // 9_007_199_254_740_991 is 2^53 − 1, the largest integer a double holds exactly.
        if (cashMinor != null && cashMinor > 9_007_199_254_740_991L) {
            fail("AMOUNT_OUT_OF_RANGE", "El importe supera el límite exacto permitido por la API.")
        }
        // Only the first pending operation for this delivery is considered.
        val pendingOperation = account.operations.firstOrNull { it.deliveryId == deliveryId && it.status == OperationStatus.PENDING }

        val operation = if (pendingOperation == null) {
            // Un botón tardío no reabre la acción ni encadena un intento nuevo.
            val completed = account.operations.lastOrNull { pending ->
                pending.deliveryId == deliveryId && pending.action == action && pending.cashMinor == cashMinor &&
                    pending.status == OperationStatus.COMPLETED
            }
            // A matching completed operation, an action that is no longer next, and a higher
            // version mean a late tap, which returns silently.
            if (completed != null && action != nextAction(delivery) && delivery.version > completed.expectedVersion) return@guarded
            if (action == DeliveryAction.ACKNOWLEDGE && !state.value.isOnline) {
                fail("OFFLINE_ACK", "Confirmar la asignación necesita conexión con el restaurante. Actualiza e inténtalo de nuevo.")
            }
            // The transition result is discarded; the operation stores the current version.
            transition(delivery, action, delivery.version, clock())
            if (action == DeliveryAction.COMPLETE) validateCashDeclaration(delivery, cashMinor!!)
            // The operation is saved before sending, so a failed send leaves it pending for the
            // retry branch below.
            PendingOperation(newId(), deliveryId, credential.driverId, action, delivery.version, cashMinor, clock())
                .also { updateAccount(account.copy(operations = account.operations + it)) }
        } else {
            // A retry must repeat the pending action and cash amount exactly.
            if (pendingOperation.action != action || pendingOperation.cashMinor != cashMinor) {
                fail("PENDING_OPERATION_EXISTS", "La entrega tiene una acción sin confirmar. Reinténtala antes de registrar otra.")
            }
            pendingOperation
        }
        if (sendAction(operation)) fetchSnapshotLocked()
    }
}
