/*
 * Keeps the whole demo state as one encoded payload in a single Room row, and changes it only
 * through read-modify-write transactions. Each public action goes through mutate. Mutate decodes
 * the stored StoredDemo, or uses a fresh seed when no row exists, then runs a change function that
 * returns a new StoredDemo or throws DomainException, and writes the re-encoded result. Delivery
 * actions pass through applyOperation, which queues them while offline and applies them to
 * deliveries and cash movements while online. Sync replays the current driver's queue once the
 * connection is on, and state exposes the same row to observers.
 */
package com.bravatro.delivery.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DemoData
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.parseAmountMinor
import com.bravatro.delivery.core.requireDriver
import com.bravatro.delivery.core.transition
import com.bravatro.delivery.core.validateCashDeclaration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Instances are built only through create in the companion object.
 */
class DemoRepository private constructor(private val database: DemoDatabase) {
    private val dao = database.demoDao()

    /**
     * A missing row shows as an empty DemoSnapshot; a payload that does not decode fails the flow
     * with STORAGE_INVALID and stays stored until the demo is reset.
     * distinctUntilChanged skips emissions when a write leaves the snapshot equal, such as an
     * idempotent replay.
     */
    internal val state: Flow<DemoSnapshot> = dao.observe()
        .map { row -> row?.let { DemoCodec.decode(it.payload).snapshot } ?: DemoSnapshot() }
        .distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    /**
     * The check and the write share one transaction, so seeding happens only when no row exists.
     * An existing row is left as it is, even one whose payload does not decode.
     */
    suspend fun initialize() = database.withTransaction {
        if (dao.read() == null) dao.write(DemoRow(payload = DemoCodec.encode(seed())))
    }

    /**
     * An unknown id throws inside mutate's transaction, so the previous selection stays stored.
     */
    suspend fun selectDriver(driverId: String) = mutate { store ->
        if (store.snapshot.drivers.none { it.id == driverId }) {
            fail("UNKNOWN_DRIVER", "Selecciona una cuenta de demostración válida.")
        }
        store.copy(snapshot = store.snapshot.copy(currentDriverId = driverId))
    }

    suspend fun performAction(deliveryId: String, action: DeliveryAction, cashInput: String?) = mutate { store ->
        val actor = actor(store)
        val delivery = ownDelivery(store, deliveryId, actor)
        // Only COMPLETE carries cash; every other action carries null. Blank input counts as zero,
        // which is allowed only when nothing is due. For example, amountDueMinor 1500 with blank
        // input fails with CASH_REQUIRED.
        val cash = if (action == DeliveryAction.COMPLETE) {
            if (cashInput.isNullOrBlank()) {
                if (delivery.amountDueMinor != 0L) {
                    fail("CASH_REQUIRED", "Declara el efectivo recibido antes de cerrar la entrega.")
                }
                0L
            } else parseAmountMinor(cashInput)
        } else null
        // A repeated request with the same driver, action and cash returns the store unchanged, so
        // it is idempotent. A pending operation with different parameters fails instead of a
        // second operation being queued.
        val existing = store.operations.find { it.deliveryId == deliveryId && it.status == OperationStatus.PENDING }
        if (existing != null) {
            if (existing.driverId != actor || existing.action != action || existing.cashMinor != cash) {
                fail(
                    "PENDING_OPERATION_EXISTS",
                    "Esta entrega ya tiene una operación pendiente. Sincronízala antes de continuar."
                )
            }
            return@mutate store
        }
        // A new operation gets a random id and records the delivery's current version, which is
        // later passed to transition as the expected version.
        applyOperation(
            store,
            PendingOperation(
                UUID.randomUUID().toString(), deliveryId, actor, action,
                delivery.version, cash, System.currentTimeMillis()
            )
        )
    }

    /**
     * Operations supplied by the caller pass the same checks as locally created ones, so a
     * replayed id is resolved by applyOperation's id lookup.
     */
    suspend fun executeOperation(operation: PendingOperation) = mutate { store -> applyOperation(store, operation) }

    /**
     * Going online runs sync in the same transaction, so the flag change and the replayed
     * operations are written together. Going offline only flips the flag.
     */
    suspend fun toggleConnection() = mutate { store ->
        val updated = store.copy(snapshot = store.snapshot.copy(isOnline = !store.snapshot.isOnline))
        if (updated.snapshot.isOnline) sync(updated) else updated
    }

    suspend fun syncPending() = mutate(::sync)

    suspend fun reportIncident(deliveryId: String, note: String) = mutate { store ->
        val actor = actor(store)
        // Called only for its checks: the delivery must exist and pass requireDriver for the
        // actor.
        ownDelivery(store, deliveryId, actor)
        // Trimming happens before the length check, so "  ab  " counts as 2 characters and fails.
        val clean = note.trim()
        if (clean.length !in 3..500) fail("INVALID_NOTE", "Escribe una incidencia de entre 3 y 500 caracteres.")
        store.copy(
            snapshot = store.snapshot.copy(
                incidents = store.snapshot.incidents + Incident(
                    UUID.randomUUID().toString(), actor, deliveryId, clean, System.currentTimeMillis()
                )
            )
        )
    }

    /**
     * Overwrites the row unconditionally, which is how an undecodable payload gets replaced.
     */
    suspend fun resetDemo() = database.withTransaction { dao.write(DemoRow(payload = DemoCodec.encode(seed()))) }

    fun close() = database.close()

    /**
     * The read, the change and the write share one transaction. A DomainException thrown by change
     * aborts it, so nothing is written. An unreadable payload fails with STORAGE_INVALID and is kept.
     */
    private suspend fun mutate(change: (StoredDemo) -> StoredDemo) = database.withTransaction {
        // A missing row falls back to seed(), so mutate works even before initialize, and the seed
        // is stored on the first successful change.
        val current = dao.read()?.let { DemoCodec.decode(it.payload) } ?: seed()
        dao.write(DemoRow(payload = DemoCodec.encode(change(current))))
    }

    /**
     * Fails with NO_DRIVER when no driver is selected. Every delivery action calls this first.
     */
    private fun actor(store: StoredDemo): String =
        store.snapshot.currentDriverId ?: fail("NO_DRIVER", "Selecciona una cuenta de demostración para continuar.")

    private fun ownDelivery(store: StoredDemo, id: String, driverId: String): Delivery {
        val delivery = store.snapshot.deliveries.find { it.id == id }
            ?: fail("DELIVERY_NOT_FOUND", "No se encontró esta entrega.")
        requireDriver(delivery, driverId)
        return delivery
    }

    /**
     * Checks run in a fixed order: ownership and shape, then idempotency by id, then delivery and
     * cash rules. The transition is computed before the offline branch, so an operation that could
     * not apply is rejected rather than queued.
     */
    private fun applyOperation(store: StoredDemo, operation: PendingOperation): StoredDemo {
        if (actor(store) != operation.driverId) fail("NOT_ASSIGNED", "Esta operación pertenece a otra cuenta.")
        if (operation.id.isBlank() || operation.id.length > 128 || operation.createdAt < 0 ||
            operation.status != OperationStatus.PENDING || operation.error != null
        ) {
            fail("INVALID_OPERATION", "La operación no es válida.")
        }
        // A known id with the same intent is handled by its status. COMPLETED returns the store
        // unchanged and FAILED throws the stored error. PENDING falls through and is applied
        // again, which is how sync drains the queue.
        val previous = store.operations.find { it.id == operation.id }
        if (previous != null) {
            if (!sameIntent(previous, operation)) {
                fail("OPERATION_CONFLICT", "El identificador ya pertenece a una operación diferente.")
            }
            if (previous.status == OperationStatus.COMPLETED) return store
            if (previous.status == OperationStatus.FAILED) fail(
                "OPERATION_FAILED", previous.error ?: "La operación requiere revisión."
            )
        }

        val delivery = ownDelivery(store, operation.deliveryId, operation.driverId)
        // The operation's own id is excluded, so its queued copy does not block it.
        if (store.operations.any {
            it.id != operation.id && it.deliveryId == delivery.id && it.status == OperationStatus.PENDING
        }) fail("PENDING_OPERATION_EXISTS", "La entrega ya tiene otra operación pendiente.")
        if (operation.action == DeliveryAction.COMPLETE) {
            validateCashDeclaration(
                delivery,
                operation.cashMinor ?: fail("CASH_REQUIRED", "Falta la declaración de efectivo.")
            )
        } else if (operation.cashMinor != null) fail("INVALID_OPERATION", "Esta acción no admite un cobro.")
        val changed = transition(delivery, operation.action, operation.expectedVersion, System.currentTimeMillis())

        // While offline, ACKNOWLEDGE is refused. Other actions replace any queued copy with the
        // same id and stay PENDING, and deliveries and cash movements are left untouched.
        if (!store.snapshot.isOnline) {
            if (operation.action == DeliveryAction.ACKNOWLEDGE) {
                fail(
                    "OFFLINE_ACK",
                    "La recepción de una asignación necesita validación. Activa la conexión simulada."
                )
            }
            return store.copy(operations = store.operations.filterNot { it.id == operation.id } + operation)
        }

        // A movement is recorded only when a delivery with something due is completed, keyed by
        // the operation id. The non-null assertion holds because COMPLETE with null cashMinor
        // already failed above.
        val movements = if (operation.action == DeliveryAction.COMPLETE && delivery.amountDueMinor > 0L) {
            store.snapshot.cashMovements + CashMovement(
                operation.id, operation.driverId, delivery.id, operation.cashMinor!!,
                delivery.amountDueMinor, System.currentTimeMillis(), delivery.isTest
            )
        } else store.snapshot.cashMovements
        // The new movement is included in the check, so an overflowing declaration fails before
        // anything is written.
        validateTotals(movements)
        val deliveries = store.snapshot.deliveries.map { if (it.id == changed.id) changed else it }
        // The operation is stored as COMPLETED, so a later call with the same id returns early at
        // the id lookup.
        return store.copy(
            snapshot = store.snapshot.copy(deliveries = deliveries, cashMovements = movements),
            operations = store.operations.filterNot { it.id == operation.id } +
                operation.copy(status = OperationStatus.COMPLETED)
        )
    }

    /**
     * When online with a driver selected, that driver's pending operations are replayed oldest
     * first, each one on the state left by the previous. A DomainException marks only that
     * operation FAILED with its message, and the loop continues. Operations of other drivers stay
     * queued.
     */
    private fun sync(original: StoredDemo): StoredDemo {
        if (!original.snapshot.isOnline || original.snapshot.currentDriverId == null) return original
        var updated = original
        updated.operations
            .filter { it.driverId == original.snapshot.currentDriverId && it.status == OperationStatus.PENDING }
            .sortedBy { it.createdAt }
            .forEach { operation ->
                updated = try {
                    applyOperation(updated, operation)
                } catch (error: DomainException) {
                    updated.copy(operations = updated.operations.map {
                        if (it.id == operation.id) it.copy(status = OperationStatus.FAILED, error = error.message) else it
                    })
                }
            }
        return updated
    }

    // Only checks that the per-driver totals fit in a Long.
    private fun validateTotals(movements: List<CashMovement>) {
        try {
            // Math.addExact throws ArithmeticException on Long overflow. For example, two
            // movements of Long.MAX_VALUE / 2 + 1 for one driver overflow. The sums themselves are
            // then discarded.
            movements.groupBy { it.driverId }.values.forEach { movementsForDriver ->
                var actual = 0L
                var expected = 0L
                movementsForDriver.forEach {
                    actual = Math.addExact(actual, it.amountMinor)
                    expected = Math.addExact(expected, it.expectedMinor)
                }
            }
        } catch (_: ArithmeticException) {
            fail("AMOUNT_OUT_OF_RANGE", "El importe supera el límite de la caja de demostración.")
        }
    }

    /**
     * id, status, error and createdAt are ignored, so a retried operation with a newer timestamp
     * still matches.
     */
    private fun sameIntent(a: PendingOperation, b: PendingOperation) =
        a.driverId == b.driverId && a.deliveryId == b.deliveryId && a.action == b.action &&
            a.expectedVersion == b.expectedVersion && a.cashMinor == b.cashMinor

    private fun seed() = StoredDemo(DemoSnapshot(deliveries = DemoData.deliveries(System.currentTimeMillis())))

    /**
     * Returning Nothing lets fail be used as an expression in elvis branches.
     */
    private fun fail(code: String, message: String): Nothing = throw DomainException(code, message)

    companion object {
        // Uses the application context, and a different databaseName gives a separate database
        // file.
        fun create(context: Context, databaseName: String = "bandi-demo.db") =
            DemoRepository(
                Room.databaseBuilder(context.applicationContext, DemoDatabase::class.java, databaseName)
                    .build()
            )
    }
}
