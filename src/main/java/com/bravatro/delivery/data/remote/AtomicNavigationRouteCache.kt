/*
 * Caches navigation results for each actor and delivery in one JSON document behind an AtomicFile.
 * Every public method reads the whole list, filters or edits it, and writes it back whole. Each
 * one is synchronized on the instance and wraps its work in runCatching, so a file that cannot be
 * read is treated as empty and a failed write is dropped silently. put stores a result without its
 * offline window, and get derives that window again on each call from calculatedAt and the
 * credential expiry.
 */
package com.bravatro.delivery.data.remote

import android.util.AtomicFile
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryDestination
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.data.DestinationCodec
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the last navigation routes of each actor in an atomically written JSON file.
 *
 * A cached route is served as stale only while it is younger than
 * [OFFLINE_LIFETIME_MILLIS], counted from its `calculatedAt`, and never beyond
 * the expiry of the caller's credential.
 */
class AtomicNavigationRouteCache(file: File) : NavigationRouteCache {
    private val atomic = AtomicFile(file)

    @Synchronized
    override fun get(
        actor: String,
        delivery: Delivery,
        credentialExpiresAt: Long,
        now: Long,
    ): NavigationResult? = runCatching {
        // An expired credential or a negative clock returns null before the file is read.
        if (credentialExpiresAt <= now || now < 0L) return null
        val entry = read().firstOrNull { it.matches(actor, delivery) } ?: return null
        val route = entry.route
        // For example, calculatedAt 1_000_000 gives 15_400_000; a credential expiring at
        // 10_000_000 caps it there. If addExact overflows, runCatching turns the throw into null.
        val expiresAt = minOf(
            Math.addExact(route.calculatedAt, OFFLINE_LIFETIME_MILLIS),
            credentialExpiresAt,
        )
        // A clock that reads earlier than calculatedAt also hides the entry.
        if (now < route.calculatedAt || now >= expiresAt) return null

        // An arrival recorded later than the current time hides the entry.
        if ((entry.result.arrivedAt ?: 0L) > now) return null
        // The returned copy puts expiresAt in both the route's offlineUsableUntil and savedUntil,
        // and sets savedOffline to true.
        entry.result.copy(
            route = route.copy(offlineUsableUntil = expiresAt),
            savedOffline = true,
            savedUntil = expiresAt,
        )
    }.getOrNull()

    @Synchronized
    override fun put(
        actor: String,
        delivery: Delivery,
        result: NavigationResult,
        now: Long,
    ) {
        runCatching {
            // The previous entry for this actor and delivery is removed first, which keeps each
            // actor and assignment pair unique as read requires. Entries whose calculatedAt lies
            // in the future or beyond the lifetime are pruned on every put.
            val current = read()
                .filterNot { it.actor == actor && it.route.assignmentId == delivery.id }
                .filter { it.route.calculatedAt <= now && now - it.route.calculatedAt < OFFLINE_LIFETIME_MILLIS }
            val route = result.route
            val destination = delivery.destination
            // When any check fails, nothing new is stored, but the old entry for this delivery has
            // still been removed above.
            val fresh = if (
                route == null ||
                destination == null ||
                delivery.driverId != actor ||
                delivery.status !in OPEN ||
                route.assignmentId != delivery.id ||
                route.assignmentVersion != delivery.version ||
                route.calculatedAt > now ||
                route.expiresAt <= now
            ) {
                null
            } else {
                // Stored without offline window or staleness; get derives both again from
                // calculatedAt and the credential.
                Entry(actor, destination, result.copy(route = route.copy(offlineUsableUntil = null), savedOffline = false, savedUntil = null))
            }
            // The fresh entry is appended last, so the list stays ordered from oldest put to
            // newest.
            val values = (current + listOfNotNull(fresh)).toMutableList()
            // Only the newest MAX_ROUTES_PER_ACTOR entries of this actor are kept.
            val byActor = values.filter { it.actor == actor }
            // With 7 entries for one actor, dropLast(5) leaves the first 2, and those are removed.
            values.removeAll(byActor.dropLast(MAX_ROUTES_PER_ACTOR).toSet())
            write(values)
        }
    }

    @Synchronized
    override fun retain(actor: String, deliveries: List<Delivery>) {
        runCatching {
            val current = read()
            // Entries of other actors stay untouched. This actor's entries stay only while some
            // passed delivery still matches them.
            val retained = current.filter { entry ->
                entry.actor != actor || deliveries.any { delivery -> entry.matches(actor, delivery) }
            }
            if (retained.size != current.size) write(retained)
        }
    }

    @Synchronized
    override fun removeActor(actor: String) {
        runCatching {
            val current = read()
            val retained = current.filterNot { it.actor == actor }
            if (retained.size != current.size) write(retained)
        }
    }

    @Synchronized
    override fun removeDelivery(actor: String, deliveryId: String) {
        runCatching {
            val current = read()
            val retained = current.filterNot { it.actor == actor && it.route.assignmentId == deliveryId }
            if (retained.size != current.size) write(retained)
        }
    }

    @Synchronized
    override fun markArrived(actor: String, delivery: Delivery, arrivedAt: Long) {
        runCatching {
            // A non-positive arrivedAt throws inside runCatching, so the call does nothing.
            require(arrivedAt > 0L)
            val current = read()
            val updated = current.map { entry ->
                if (!entry.matches(actor, delivery)) return@map entry
                entry.copy(result = entry.result.copy(arrivedAt = arrivedAt))
            }
            // List equality compares the data class entries, so the file is rewritten only when an
            // arrival actually changed.
            if (updated != current) write(updated)
        }
    }

    private fun read(): List<Entry> = runCatching {
        // When neither the file nor its .bak companion exists, an empty list is returned without
        // touching AtomicFile.
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) {
            return emptyList()
        }
        // Both lengths are checked before readFully so that no more than MAX_BYTES is loaded; a
        // missing file reports length 0.
        require(atomic.baseFile.length() <= MAX_BYTES && File(atomic.baseFile.path + ".bak").length() <= MAX_BYTES)
        val root = JSONObject(atomic.readFully().toString(Charsets.UTF_8))
        // A schema other than 1, or more than 1000 entries, fails the require, and getOrElse then
        // returns an empty list.
        require(root.getInt("schema") == 1)
        val array = root.getJSONArray("entries")
        require(array.length() <= 1000)
        List(array.length()) { index ->
            val entry = array.getJSONObject(index)
            val actorAndDestination = RemoteCodec.id(entry, "actor") to
                requireNotNull(DestinationCodec.read(entry))
            val navigation = entry.getJSONObject("navigation")
            val route = navigation.getJSONObject("route")
            val calculatedAt = RemoteCodec.exactLong(route, "calculatedAt")
            // For example, calculatedAt 500 with a stored arrivedAt of 300 passes 500, so this
            // value is never earlier than calculatedAt.
            val effectiveArrival = if (navigation.isNull("arrivedAt")) {
                calculatedAt
            } else {
                maxOf(calculatedAt, RemoteCodec.exactLong(navigation, "arrivedAt"))
            }
            Entry(
                actorAndDestination.first,
                actorAndDestination.second,
                NavigationCodec.read(
                    navigation,
                    RemoteCodec.id(route, "assignmentId"),
                    RemoteCodec.exactInt(route, "assignmentVersion"),
                    effectiveArrival,
                    true,
                ),
            )
        }.also { entries ->
            require(entries.groupBy { it.actor }.values.all { it.size <= MAX_ROUTES_PER_ACTOR })
            // Together with the check above, more than MAX_ROUTES_PER_ACTOR entries for one actor,
            // or a repeated actor and assignment pair, rejects the whole file.
            require(entries.map { it.actor to it.route.assignmentId }.distinct().size == entries.size)
        }
    }.getOrElse { emptyList() }

    private fun write(values: List<Entry>) {
        val bounded = values.toMutableList()
        var bytes = encode(bounded)
        // Drop the oldest entries until the file fits into MAX_BYTES.
        while (bytes.size > MAX_BYTES && bounded.isNotEmpty()) {
            // Index 0 is the earliest-added entry because put appends. Each pass encodes the whole
            // list again, and the loop stops once the list is empty.
            bounded.removeAt(0)
            bytes = encode(bounded)
        }
        // failWrite discards the partial output before rethrowing, so the previous file stays in
        // place and the caller's runCatching swallows the error.
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (failure: Throwable) {
            atomic.failWrite(output)
            throw failure
        }
    }

    private fun encode(values: List<Entry>): ByteArray = JSONObject()
        .put("schema", 1)
        .put("entries", JSONArray(values.map { entry ->
            JSONObject()
                .put("actor", entry.actor)
                .put("destination", DestinationCodec.write(entry.destination))
                .put("navigation", NavigationCodec.write(entry.result))
        }))
        .toString()
        .toByteArray(Charsets.UTF_8)

    private data class Entry(
        val actor: String,
        val destination: DeliveryDestination,
        val result: NavigationResult,
    ) {
        // Throws when the result has no route; put stores only results that carry a route.
        val route: NavigationRoute get() = requireNotNull(result.route)
        // The delivery must belong to the same driver, still be open, and have the same id,
        // version and destination as the cached route.
        fun matches(driver: String, delivery: Delivery): Boolean = actor == driver &&
            delivery.driverId == driver &&
            delivery.status in OPEN &&
            route.assignmentId == delivery.id &&
            route.assignmentVersion == delivery.version &&
            destination == delivery.destination
    }

    companion object {
        /**
         * 8 * 1024 * 1024 is 8_388_608 bytes.
         */
        const val MAX_BYTES = 8 * 1024 * 1024
        const val MAX_ROUTES_PER_ACTOR = 5
        /**
         * Four hours, which is 14_400_000 milliseconds.
         */
        const val OFFLINE_LIFETIME_MILLIS = 4L * 60L * 60L * 1_000L
        /**
         * Only deliveries in these statuses can be stored, served, marked arrived or kept by
         * retain.
         */
        private val OPEN = setOf(
            DeliveryStatus.ASSIGNED,
            DeliveryStatus.ACKNOWLEDGED,
            DeliveryStatus.PICKED_UP,
            DeliveryStatus.ON_ROUTE,
        )
    }
}
