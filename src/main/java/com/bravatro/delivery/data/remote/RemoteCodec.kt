/*
 * Converts remote account data between org.json objects and the app's domain types, rejecting any
 * input that breaks a rule. Small readers check single fields: exact integers, string length caps
 * and an id pattern. Record readers build drivers, deliveries, cash movements, incidents,
 * operations and tracking state from those readers and require every record's driverId to match
 * the account's driver. snapshot assembles one RemoteAccount. encode writes the whole RemoteStore
 * as schema 1, and decode reads it back by running snapshot on each account and then adding
 * operations, results, tracking and arrival ids.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.core.DriverType
import com.bravatro.delivery.core.PaymentStatus
import com.bravatro.delivery.data.CashMovement
import com.bravatro.delivery.data.DestinationCodec
import com.bravatro.delivery.data.Incident
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.data.PendingOperation

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

internal object RemoteCodec {
    /**
     * 2^53 - 1, the largest integer a double holds exactly.
     */
    const val MAX_SAFE_MINOR: Long = 9_007_199_254_740_991L
    /**
     * Accepts only values org.json holds as Int or Long, so 1.5, "5" or JSON null fail with
     * IllegalStateException, and a missing key fails inside json.get.
     */
    fun exactLong(json: JSONObject, key: String): Long {
        val value = json.get(key)
        return when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> error("Expected exact integer: $key")
        }
    }

    /**
     * The cap is measured in UTF-8 bytes, not characters: 1,000,000 two-byte characters are
     * 2,000,000 bytes, which is under the 2,097,152 limit, while 1,100,000 of them are over it.
     */
    fun payload(body: String): JSONObject {
        require(body.toByteArray(Charsets.UTF_8).size <= 2 * 1024 * 1024)
        return JSONObject(body)
    }

    /**
     * Negative values are rejected as well as values that are too large, so 3,000,000,000 and -1
     * both fail the require.
     */
    fun exactInt(json: JSONObject, key: String): Int =
        exactLong(json, key).also { require(it in 0..Int.MAX_VALUE.toLong()) }.toInt()

    /**
     * An absent flag means false, but a present flag must be a real boolean, so "true" as a string
     * or a JSON null fails.
     */
    fun optionalTest(json: JSONObject): Boolean = if (!json.has("isTest")) {
        false
    } else {
        json.get("isTest") as? Boolean ?: error("Invalid test flag")
    }

    /**
     * Takes either an ISO-8601 instant string or integer epoch millis; "1970-01-01T00:00:01Z"
     * gives 1000. Results before the epoch are rejected.
     */
    fun time(json: JSONObject, key: String): Long {
        val value = json.get(key)
        val parsed = if (value is String) Instant.parse(value).toEpochMilli() else exactLong(json, key)
        require(parsed >= 0L)
        return parsed
    }

    /**
     * max counts UTF-16 chars (String.length). Numbers and other non-strings are rejected rather
     * than converted.
     */
    fun text(json: JSONObject, key: String, max: Int = 10_000): String {
        val result = json.get(key) as? String ?: error("Expected string: $key")
        require(result.length <= max)
        return result
    }

    /**
     * The length cap runs first, then the pattern allows only ASCII letters, digits, '_' and '-'.
     * An empty string fails because at least one character is required.
     */
    fun id(json: JSONObject, key: String): String =
        text(json, key, 128).also { require(it.matches(Regex("[A-Za-z0-9_-]{1,128}"))) }

    // Receiver forms of the readers above, as NavigationCodec and NotificationCodec call them.
    @JvmName("exactLongOf") fun JSONObject.exactLong(key: String): Long = exactLong(this, key)
    @JvmName("exactIntOf") fun JSONObject.exactInt(key: String): Int = exactInt(this, key)
    @JvmName("textOf") fun JSONObject.text(key: String, max: Int = 10_000): String = text(this, key, max)
    @JvmName("idOf") fun JSONObject.id(key: String): String = id(this, key)

    /**
     * DriverType.valueOf is case-sensitive and throws IllegalArgumentException for any unknown
     * name.
     */
    fun driver(json: JSONObject): Driver =
        Driver(
            id = id(json, "id"),
            name = text(json, "name", 200),
            type = DriverType.valueOf(text(json, "type", 20))
        )

    /**
     * Writes the same three keys that driver(json) reads, so a driver survives a round trip.
     */
    fun driver(value: Driver): JSONObject = JSONObject()
        .put("id", value.id).put("name", value.name).put("type", value.type.name)

    /**
     * Ownership is checked before anything else is parsed. A missing paymentStatus is accepted
     * only when nothing is owed, and it then defaults to REVIEW.
     */
    fun delivery(json: JSONObject, actor: String): Delivery {
        require(id(json, "driverId") == actor)
        val amount = exactLong(json, "amountDueMinor")
        require(amount in 0..MAX_SAFE_MINOR)
        val paymentStatus = if (json.has("paymentStatus")) {
            PaymentStatus.valueOf(text(json, "paymentStatus", 30))
        } else {
            require(amount == 0L) { "Payment status missing for an amount due" }
            PaymentStatus.REVIEW
        }
        // Any amount above zero requires CASH_DUE, so an amount of 500 with any other status
        // fails. An amount of 0 allows any status.
        require(paymentStatus == PaymentStatus.CASH_DUE || amount == 0L)
        // assignedAt and updatedAt go through exactLong rather than time, so ISO strings are
        // rejected here. kitchenReady must be a real boolean, and currency must be exactly "DOP".
        return Delivery(
            id = id(json, "id"),
            code = text(json, "code", 128),
            driverId = actor,
            customerName = text(json, "customerName", 300),
            phone = text(json, "phone", 100),
            address = text(json, "address"),
            reference = text(json, "reference"),
            items = json.getJSONArray("items").let { array ->
                require(array.length() <= 500)
                // Every item must be a JSON string of at most 2,000 characters, so a number in the
                // array fails with IllegalStateException.
                List(array.length()) { index -> (array.get(index) as? String ?: error("Invalid item")).also { require(it.length <= 2_000) } }
            },
            notes = text(json, "notes"),
            amountDueMinor = amount,
            currency = text(json, "currency", 3).also { require(it == "DOP") },
            status = DeliveryStatus.valueOf(text(json, "status", 30)),
            version = exactInt(json, "version"),
            kitchenReady = json.get("kitchenReady") as? Boolean ?: error("Invalid kitchen flag"),
            assignedAt = exactLong(json, "assignedAt").also { require(it >= 0L) },
            updatedAt = exactLong(json, "updatedAt").also { require(it >= 0L) },
            paymentStatus = paymentStatus,
            destination = DestinationCodec.read(json),
            isTest = optionalTest(json)
        )
    }

    /**
     * paymentStatus is always written, so a REVIEW value that was defaulted on read becomes
     * explicit after a round trip.
     */
    fun delivery(value: Delivery): JSONObject = JSONObject()
        .put("id", value.id).put("code", value.code).put("driverId", value.driverId)
        .put("customerName", value.customerName).put("phone", value.phone)
        .put("address", value.address).put("reference", value.reference)
        .put("items", JSONArray(value.items)).put("notes", value.notes)
        .put("amountDueMinor", value.amountDueMinor).put("currency", value.currency)
        .put("paymentStatus", value.paymentStatus.name)
        .put("status", value.status.name).put("version", value.version)
        .put("kitchenReady", value.kitchenReady).put("assignedAt", value.assignedAt)
        .put("updatedAt", value.updatedAt).put("destination", DestinationCodec.write(value.destination))
        .put("isTest", value.isTest)

    /**
     * Both amounts are limited to 0..MAX_SAFE_MINOR, but amountMinor is not compared against
     * expectedMinor.
     */
    fun cash(json: JSONObject, actor: String): CashMovement {
        require(id(json, "driverId") == actor)
        return CashMovement(
            id = id(json, "id"), driverId = actor, deliveryId = id(json, "deliveryId"),
            amountMinor = exactLong(json, "amountMinor").also { require(it in 0..MAX_SAFE_MINOR) },
            expectedMinor = exactLong(json, "expectedMinor").also { require(it in 0..MAX_SAFE_MINOR) },
            createdAt = exactLong(json, "createdAt").also { require(it >= 0L) },
            isTest = optionalTest(json)
        )
    }

    private fun cash(value: CashMovement): JSONObject = JSONObject()
        .put("id", value.id).put("driverId", value.driverId).put("deliveryId", value.deliveryId)
        .put("amountMinor", value.amountMinor).put("expectedMinor", value.expectedMinor)
        .put("createdAt", value.createdAt).put("isTest", value.isTest)

    /**
     * The note is limited to 500 characters, the same cap that incidentOperation applies.
     */
    fun incident(json: JSONObject, actor: String): Incident {
        require(id(json, "driverId") == actor)
        return Incident(
            id = id(json, "id"), driverId = actor, deliveryId = id(json, "deliveryId"),
            note = text(json, "note", 500), createdAt = exactLong(json, "createdAt").also { require(it >= 0L) }
        )
    }

    private fun incident(value: Incident): JSONObject = JSONObject()
        .put("id", value.id).put("driverId", value.driverId).put("deliveryId", value.deliveryId)
        .put("note", value.note).put("createdAt", value.createdAt)

    /**
     * The incidents array is optional and becomes an empty list when absent, while the deliveries
     * and cashMovements arrays are required.
     */
    fun snapshot(json: JSONObject, actor: String): RemoteAccount {
        val driver = driver(json.getJSONObject("driver"))
        // When decode calls this method, actor comes from this same driver object, so the check
        // always passes there. It matters for callers that pass their own actor.
        require(driver.id == actor)

        val deliveries = json.getJSONArray("deliveries").objects { delivery(it, actor) }
        val cash = json.getJSONArray("cashMovements").objects { cash(it, actor) }
        val incidents = if (json.has("incidents")) json.getJSONArray("incidents").objects { incident(it, actor) } else emptyList()
        // Two deliveries with id "a" give 1 distinct id against a size of 2, so the snapshot is
        // rejected.
        require(deliveries.map { it.id }.distinct().size == deliveries.size)
        require(cash.map { it.id }.distinct().size == cash.size)
        validateCash(cash)
        return RemoteAccount(driver = driver, deliveries = deliveries, cash = cash, incidents = incidents)
    }

    // Totals are computed only to reject cash lists whose sums overflow a Long.
    fun validateCash(values: List<CashMovement>) {
        // Each amount is at most 2^53-1, so 1,024 movements at the maximum still fit in a Long.
        // With 1,025 of them the total exceeds 2^63-1, and addExact throws ArithmeticException.
        values.fold(0L) { total, movement -> Math.addExact(total, movement.amountMinor) }
        values.fold(0L) { total, movement -> Math.addExact(total, movement.expectedMinor) }
    }

    /**
     * Caps each list at 10,000 entries, and getJSONObject throws if any element is not an object.
     */
    private fun <T> JSONArray.objects(read: (JSONObject) -> T): List<T> {
        require(length() <= 10_000)
        return List(length()) { index -> read(getJSONObject(index)) }
    }

    /**
     * org.json's isNull is true both for a missing key and for JSON null, so either one reads as
     * null here.
     */
    private fun nullableText(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else text(json, key)

    /**
     * Null cashMinor and error are written as JSON null, which the reader's isNull checks turn
     * back into null.
     */
    private fun operation(value: PendingOperation): JSONObject = JSONObject()
        .put("id", value.id).put("driverId", value.driverId).put("deliveryId", value.deliveryId)
        .put("action", value.action.name).put("expectedVersion", value.expectedVersion)
        .put("cashMinor", value.cashMinor ?: JSONObject.NULL).put("createdAt", value.createdAt)
        .put("status", value.status.name).put("error", value.error ?: JSONObject.NULL)

    /**
     * cashMinor reads as null when it is absent or JSON null. Otherwise it must be an exact
     * integer of at least 0.
     */
    private fun operation(json: JSONObject, actor: String): PendingOperation {
        require(id(json, "driverId") == actor)
        return PendingOperation(
            id = id(json, "id"), driverId = actor, deliveryId = id(json, "deliveryId"),
            action = DeliveryAction.valueOf(text(json, "action", 30)),
            expectedVersion = exactInt(json, "expectedVersion"),
            cashMinor = if (json.isNull("cashMinor")) null else exactLong(json, "cashMinor").also { require(it >= 0L) },
            createdAt = exactLong(json, "createdAt").also { require(it >= 0L) },
            status = OperationStatus.valueOf(text(json, "status", 30)),
            error = nullableText(json, "error")
        )
    }

    /**
     * Mirrors incidentOperation(json), writing a null error as JSON null.
     */
    private fun incidentOperation(value: RemoteIncidentOperation): JSONObject = JSONObject()
        .put("id", value.id).put("driverId", value.driverId).put("deliveryId", value.deliveryId)
        .put("note", value.note).put("createdAt", value.createdAt).put("status", value.status.name)
        .put("error", value.error ?: JSONObject.NULL)

    /**
     * Applies the same ownership check and note cap as incident, and adds a status and an optional
     * error.
     */
    private fun incidentOperation(json: JSONObject, actor: String): RemoteIncidentOperation {
        require(id(json, "driverId") == actor)
        return RemoteIncidentOperation(
            id = id(json, "id"), driverId = actor, deliveryId = id(json, "deliveryId"),
            note = text(json, "note", 500), createdAt = exactLong(json, "createdAt").also { require(it >= 0L) },
            status = OperationStatus.valueOf(text(json, "status", 30)), error = nullableText(json, "error")
        )
    }

    /**
     * pending is written as a nested object, or as JSON null when there is no upload in flight.
     */
    private fun tracking(value: RemoteTracking): JSONObject = JSONObject()
        .put("startOperationId", value.startOperationId ?: JSONObject.NULL)
        .put("sessionId", value.sessionId ?: JSONObject.NULL)
        .put("leaseStartOperationId", value.leaseStartOperationId ?: JSONObject.NULL)
        .put("expiresAt", value.expiresAt)
        .put("sequence", value.sequence)
        .put("endOperationId", value.endOperationId ?: JSONObject.NULL)
        .put("nextStartOperationId", value.nextStartOperationId ?: JSONObject.NULL)
        .put("nextCaptureNotBefore", value.nextCaptureNotBefore)
        .put("lastAcceptedCaptureAt", value.lastAcceptedCaptureAt ?: JSONObject.NULL)
        .put("lastAcceptedAt", value.lastAcceptedAt ?: JSONObject.NULL)
        .put("lastAcceptedAccuracyMeters", value.lastAcceptedAccuracyMeters ?: JSONObject.NULL)
        .put("stopRequested", value.stopRequested)
        .put("captureNotBefore", value.captureNotBefore)
        .put("pending", value.pending?.let { pending ->
            JSONObject().put("operationId", pending.operationId).put("sequence", pending.sequence)
                .put("capturedAt", pending.capturedAt).put("latitude", pending.latitude)
                .put("longitude", pending.longitude).put("accuracyMeters", pending.accuracyMeters)
                .put("ageAtSendMillis", pending.ageAtSendMillis)
        } ?: JSONObject.NULL)

    /**
     * expiresAt, sequence and stopRequested are required. The other fields tolerate being absent:
     * nextCaptureNotBefore and captureNotBefore default to 0, and the rest become null.
     * nextStartOperationId must also match the id pattern, and lastAcceptedAccuracyMeters must be
     * finite and above zero, so 0.0 is rejected.
     */
    private fun tracking(json: JSONObject): RemoteTracking = RemoteTracking(
        startOperationId = nullableText(json, "startOperationId"),
        sessionId = nullableText(json, "sessionId"),
        leaseStartOperationId = if (json.has("leaseStartOperationId")) nullableText(json, "leaseStartOperationId") else null,
        expiresAt = exactLong(json, "expiresAt"),
        sequence = exactLong(json, "sequence").also { require(it >= 0L) },
        nextStartOperationId = if (json.has("nextStartOperationId") && !json.isNull("nextStartOperationId")) id(json, "nextStartOperationId") else null,
        nextCaptureNotBefore = if (json.has("nextCaptureNotBefore")) exactLong(json, "nextCaptureNotBefore").also { require(it >= 0L) } else 0L,
        lastAcceptedCaptureAt = if (json.has("lastAcceptedCaptureAt") && !json.isNull("lastAcceptedCaptureAt")) exactLong(json, "lastAcceptedCaptureAt").also { require(it >= 0L) } else null,
        lastAcceptedAt = if (json.has("lastAcceptedAt") && !json.isNull("lastAcceptedAt")) exactLong(json, "lastAcceptedAt").also { require(it >= 0L) } else null,
        lastAcceptedAccuracyMeters = if (json.has("lastAcceptedAccuracyMeters") && !json.isNull("lastAcceptedAccuracyMeters")) ((json.get("lastAcceptedAccuracyMeters") as? Number)?.toDouble() ?: error("Invalid acknowledged GPS accuracy")).also { require(it.isFinite() && it > 0.0) } else null,
        pending = if (json.isNull("pending")) null else json.getJSONObject("pending").let { pending ->
            TrackingUpload(
                operationId = id(pending, "operationId"),
                sequence = exactLong(pending, "sequence"),
                capturedAt = exactLong(pending, "capturedAt"),
                latitude = pending.getDouble("latitude"),
                longitude = pending.getDouble("longitude"),
                accuracyMeters = pending.getDouble("accuracyMeters"),
                ageAtSendMillis = exactLong(pending, "ageAtSendMillis")
            )
        },
        endOperationId = nullableText(json, "endOperationId"),
        stopRequested = json.getBoolean("stopRequested"),
        captureNotBefore = if (json.has("captureNotBefore")) exactLong(json, "captureNotBefore").also { require(it >= 0L) } else 0L
    )

    /**
     * Each account is written with the snapshot keys that decode hands to snapshot, plus the
     * operation lists, completed results, sync time, tracking and arrival ids.
     */
    fun encode(store: RemoteStore): String {
        val accounts = store.accounts.values.map { account ->
            JSONObject()
                .put("driver", driver(account.driver))
                .put("deliveries", JSONArray(account.deliveries.map(::delivery)))
                .put("cashMovements", JSONArray(account.cash.map(::cash)))
                .put("incidents", JSONArray(account.incidents.map(::incident)))
                .put("operations", JSONArray(account.operations.map(::operation)))
                .put("incidentOperations", JSONArray(account.incidentOperations.map(::incidentOperation)))
                .put("completedResults", JSONObject(account.completedResults))
                .put("lastSyncAt", account.lastSyncAt ?: JSONObject.NULL)
                .put("tracking", tracking(account.tracking))
                .put("arrivalOperationIds", JSONObject(account.arrivalOperationIds))
        }
        // The schema number written here must match the check at the top of decode.
        return JSONObject()
            .put("schema", 1).put("installationId", store.installationId)
            .put("currentDriverId", store.currentDriverId ?: JSONObject.NULL)
            .put("accounts", JSONArray(accounts))
            .toString()
    }

    /**
     * Reads an encoded store back. This path does not apply the byte cap that payload uses.
     */
    fun decode(value: String): RemoteStore {
        val json = JSONObject(value)
        require(exactInt(json, "schema") == 1)
        val accounts = json.getJSONArray("accounts").let { array ->
            array.objects { accountJson ->
                val actor = driver(accountJson.getJSONObject("driver")).id
                // Reusing snapshot applies its delivery and cash uniqueness checks and the cash
                // overflow check to stored data too.
                val base = snapshot(accountJson, actor)
                // Keys of completedResults are taken as they are, while each value must be a
                // string of at most 2,097,152 characters.
                val completed = accountJson.getJSONObject("completedResults")
                val operations = accountJson.getJSONArray("operations").objects { operation(it, actor) }
                val incidentOperations = accountJson.getJSONArray("incidentOperations").objects { incidentOperation(it, actor) }
                base.copy(
                    operations = operations,
                    incidentOperations = incidentOperations,
                    completedResults = completed.keys().asSequence().associateWith { key -> text(completed, key, 2 * 1024 * 1024) },
                    lastSyncAt = if (accountJson.isNull("lastSyncAt")) null else exactLong(accountJson, "lastSyncAt"),
                    tracking = tracking(accountJson.getJSONObject("tracking")),
                    arrivalOperationIds = if (accountJson.has("arrivalOperationIds")) {
                        // Allows at most 500 arrival entries, and each value must match the id
                        // pattern. A missing object becomes an empty map.
                        accountJson.getJSONObject("arrivalOperationIds").let { arrivals ->
                            require(arrivals.length() <= 500)
                            arrivals.keys().asSequence().associateWith { key -> id(arrivals, key) }
                        }
                    } else emptyMap()
                )
            }
        }
        // Without this check, associateBy below would silently keep only the last account for a
        // repeated driver id.
        require(accounts.map { it.driver.id }.distinct().size == accounts.size)
        accounts.forEach { account ->
            require(account.operations.map { it.id }.distinct().size == account.operations.size)
            // Operation ids must be unique within each account, but the same id may appear in
            // different accounts.
            require(account.incidentOperations.map { it.id }.distinct().size == account.incidentOperations.size)
        }
        // installationId must match the id pattern, and currentDriverId may be absent or JSON
        // null.
        return RemoteStore(id(json, "installationId"), nullableText(json, "currentDriverId"), accounts.associateBy { it.driver.id })
    }
}
