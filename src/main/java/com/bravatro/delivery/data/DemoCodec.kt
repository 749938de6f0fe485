/*
 * Turns a StoredDemo into a JSON string and back. On the way out it writes the snapshot fields and
 * the full operation list. On the way in it reads every section, rebuilds the snapshot, then
 * checks cross-references and ranges in validate before returning. Any error in parsing, enum
 * lookup, integer checks or validation becomes one DomainException with code STORAGE_INVALID.
 */
package com.bravatro.delivery.data

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.PaymentStatus
import org.json.JSONArray
import org.json.JSONObject

internal object DemoCodec {
    /**
     * Writes schema 1, which decode requires exactly. The operations come from store.operations,
     * so completed operations are written as well as pending ones.
     */
    fun encode(store: StoredDemo): String {
        val s = store.snapshot
        return JSONObject().apply {
            put("schema", 1)
            // Writing JSONObject.NULL keeps the key present, and decode's nullableString turns it
            // back into null.
            put("driverId", s.currentDriverId ?: JSONObject.NULL)
            put("online", s.isOnline)
            put("deliveries", JSONArray(s.deliveries.map(::delivery)))
            put("operations", JSONArray(store.operations.map(::operation)))
            // The keys amount, expected and at must match the names decode reads for each
            // CashMovement.
            put("cash", JSONArray(s.cashMovements.map { JSONObject()
                .put("id", it.id).put("driverId", it.driverId).put("deliveryId", it.deliveryId)
                .put("amount", it.amountMinor).put("expected", it.expectedMinor).put("at", it.createdAt).put("isTest", it.isTest) }))
            put("incidents", JSONArray(s.incidents.map { JSONObject()
                .put("id", it.id).put("driverId", it.driverId).put("deliveryId", it.deliveryId)
                .put("note", it.note).put("at", it.createdAt) }))
        }.toString()
    }

    /**
     * Every exception is caught here, including require failures and addExact overflow from
     * validate. The caller only sees the generic message, which says the data was kept and can be
     * reset from Cuenta.
     */
    fun decode(payload: String): StoredDemo {
        try {
            val root = JSONObject(payload)
            // strictInt rejects a non-integer value such as 1.0, so only an exact integer 1
            // passes.
            if (root.strictInt("schema") != 1) throw IllegalStateException("Unsupported demo schema")
            val operations = root.objects("operations") { it.readOperation() }
            // Only operations that are not COMPLETED go into the snapshot, but the full list stays
            // in StoredDemo. Completed operations therefore survive an encode and decode round
            // trip.
            val pending = operations.filter { it.status != OperationStatus.COMPLETED }
            val snapshot = DemoSnapshot(
                currentDriverId = root.nullableString("driverId"),
                isOnline = root.getBoolean("online"),
                deliveries = root.objects("deliveries") { it.readDelivery() },
                pendingOperations = pending,
                cashMovements = root.objects("cash") { CashMovement(it.getString("id"), it.getString("driverId"),
                    it.getString("deliveryId"), it.strictLong("amount"), it.strictLong("expected"), it.strictLong("at"), it.optionalTest()) },
                incidents = root.objects("incidents") { Incident(it.getString("id"), it.getString("driverId"),
                    it.getString("deliveryId"), it.getString("note"), it.strictLong("at")) }
            )
            // also(::validate) returns the store only if every require in validate passes.
            return StoredDemo(snapshot, operations).also(::validate)
        } catch (e: Exception) {
            throw DomainException("STORAGE_INVALID", "Los datos de demostración no se pueden leer. No se han eliminado; puedes reiniciarlos desde Cuenta.")
        }
    }

    /**
     * Enums are stored by name so that readDelivery can rebuild them with valueOf. Key names must
     * stay in step with readDelivery.
     */
    private fun delivery(d: Delivery): JSONObject = JSONObject().apply {
        put("id", d.id); put("code", d.code); put("driverId", d.driverId); put("customer", d.customerName)
        put("phone", d.phone); put("address", d.address); put("reference", d.reference)
        put("items", JSONArray(d.items)); put("notes", d.notes); put("amount", d.amountDueMinor)
        put("currency", d.currency); put("status", d.status.name); put("paymentStatus", d.paymentStatus.name); put("version", d.version)
        put("ready", d.kitchenReady); put("assignedAt", d.assignedAt); put("updatedAt", d.updatedAt)
        put("destination", DestinationCodec.write(d.destination))
        put("isTest", d.isTest)
    }

    /**
     * The arguments are positional, so their order must match the Delivery constructor.
     */
    private fun JSONObject.readDelivery(): Delivery = Delivery(
        getString("id"), getString("code"), getString("driverId"), getString("customer"), getString("phone"),
        getString("address"), getString("reference"),
        getJSONArray("items").let { array -> List(array.length()) { index -> array.getString(index) } },
        getString("notes"), strictLong("amount"), getString("currency"), DeliveryStatus.valueOf(getString("status")),
        strictInt("version"), getBoolean("ready"), strictLong("assignedAt"), strictLong("updatedAt"),
        // A blank payment status falls back to one derived from the amount due.
        optString("paymentStatus").takeUnless { it.isBlank() }?.let(PaymentStatus::valueOf)
            ?: if (strictLong("amount") == 0L) PaymentStatus.PAID else PaymentStatus.CASH_DUE,
        DestinationCodec.read(this), optionalTest()
    )

    /**
     * A JSON null under cash becomes a null cash amount; any other value must be an exact integer.
     */
    private fun JSONObject.readOperation(): PendingOperation = PendingOperation(getString("id"), getString("deliveryId"),
        getString("driverId"), DeliveryAction.valueOf(getString("action")), strictInt("version"),
        if (isNull("cash")) null else strictLong("cash"), strictLong("at"), OperationStatus.valueOf(getString("status")),
        nullableString("error"))

    private fun operation(o: PendingOperation): JSONObject = JSONObject()
        .put("id", o.id).put("deliveryId", o.deliveryId).put("driverId", o.driverId).put("action", o.action.name)
        .put("version", o.expectedVersion).put("cash", o.cashMinor ?: JSONObject.NULL).put("at", o.createdAt)
        .put("status", o.status.name).put("error", o.error ?: JSONObject.NULL)

    private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else getString(name)
    /**
     * A missing isTest key gives false. A key that is present must hold a real Boolean, so the
     * string "true" fails.
     */
    private fun JSONObject.optionalTest(): Boolean = has("isTest").let { present -> present && (get("isTest") as? Boolean ?: error("Invalid test flag")) }
    private fun <T> JSONObject.objects(name: String, read: (JSONObject) -> T): List<T> =
        getJSONArray(name).let { array -> (0 until array.length()).map { index -> read(array.getJSONObject(index)) } }

    /**
     * org.json returns whole numbers as Int or Long. A Double such as 5.0 or the string "5" is
     * rejected.
     */
    private fun JSONObject.strictLong(name: String): Long = when (val value = get(name)) {
        is Int -> value.toLong(); is Long -> value; else -> error("Expected an exact integer")
    }
    /**
     * A value such as 3000000000 passes strictLong but fails the range check.
     */
    private fun JSONObject.strictInt(name: String): Int = strictLong(name).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()

    /**
     * Checks that IDs are unique and not blank, that references point to known drivers and
     * deliveries, and that amounts, versions and timestamps are not negative.
     */
    private fun validate(store: StoredDemo) {
        val s = store.snapshot
        // decode never passes drivers, so known driver IDs come only from the snapshot's own
        // drivers list.
        val driverIds = s.drivers.mapTo(mutableSetOf()) { it.id }
        val deliveryIds = s.deliveries.mapTo(mutableSetOf()) { it.id }
        require(s.currentDriverId == null || s.currentDriverId in driverIds)
        // A duplicate shrinks the set: two deliveries with the same id give a set size of 1
        // against a list size of 2.
        require(deliveryIds.size == s.deliveries.size)
        require(s.deliveries.all { it.id.isNotBlank() && it.driverId in driverIds && it.amountDueMinor >= 0L && it.version >= 0 &&
            it.currency == "DOP" && it.assignedAt >= 0L && it.updatedAt >= 0L })
        require(store.operations.mapTo(mutableSetOf()) { it.id }.size == store.operations.size)
        // A null cash amount counts as 0 for the non-negative check.
        require(store.operations.all { it.id.isNotBlank() && it.driverId in driverIds && it.deliveryId in deliveryIds &&
            it.expectedVersion >= 0 && (it.cashMinor ?: 0L) >= 0L && it.createdAt >= 0L })
        require(s.cashMovements.mapTo(mutableSetOf()) { it.id }.size == s.cashMovements.size)
        require(s.cashMovements.all { it.id.isNotBlank() && it.driverId in driverIds && it.deliveryId in deliveryIds &&
            it.amountMinor >= 0L && it.expectedMinor >= 0L && it.createdAt >= 0L })
        // Per-driver totals are only summed to fail on overflow; the results are not kept.
        s.cashMovements.groupBy { it.driverId }.forEach { (_, rows) ->
            rows.fold(0L) { total, row -> Math.addExact(total, row.amountMinor) }
            // The expected total is summed separately, so an overflow in either total fails the
            // load.
            rows.fold(0L) { total, row -> Math.addExact(total, row.expectedMinor) }
        }
        // An incident also needs a note that is not blank.
        require(s.incidents.all { it.id.isNotBlank() && it.driverId in driverIds && it.deliveryId in deliveryIds &&
            it.note.isNotBlank() && it.createdAt >= 0L })
    }
}
