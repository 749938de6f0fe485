/*
 * Decides whether each new location fix should replace the last accepted one, keeping that fix and
 * any pending relocation chain as mutable state between calls. `evaluate` first rejects malformed
 * fixes, accepts the first valid one, and rejects fixes that do not advance in time. It then
 * shields a recent precise fix from much coarser ones and accepts moves reachable at a bounded
 * speed. Larger jumps build a chain that is accepted only once it is long and coherent enough.
 * `reset` clears both pieces of state.
 */
package com.bravatro.delivery.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal class LocationFixQualityGate {
    /**
     * An unconfirmed jump: the first and latest fixes of a chain of mutually plausible candidates,
     * and how many fixes it holds.
     */
    private data class Relocation(
        val first: LocationQualityFix,
        val last: LocationQualityFix,
        val count: Int,
    )

    /**
     * Only `accept` sets this, and only after validation, so the stored fix always has a positive
     * finite accuracy.
     */
    private var accepted: LocationQualityFix? = null
    private var relocation: Relocation? = null

    fun reset() {
        accepted = null
        relocation = null
    }

    fun evaluate(
        candidate: LocationQualityFix,
        now: Long,
        nowElapsedNanos: Long? = null,
    ): LocationQualityDecision {
        val accuracy = candidate.accuracyMeters
        // Invalid fixes are rejected without touching the stored fix or the pending chain.
        if (!candidate.latitude.isFinite() || candidate.latitude !in -90.0..90.0 ||
            !candidate.longitude.isFinite() || candidate.longitude !in -180.0..180.0 ||
            accuracy == null || !accuracy.isFinite() || accuracy <= 0.0 ||
            candidate.capturedAt < 0L || candidate.capturedAt > now
        ) {
            return reject(LocationQualityRejection.INVALID_FIX)
        }
        val current = accepted
            ?: return accept(candidate)
        val elapsed = duration(current, candidate)
        // Because `duration` prefers elapsed stamps, a candidate with a later wall-clock time but
        // an earlier elapsed stamp still counts as older; an equal time counts too.
        if (candidate.capturedAt < current.capturedAt || elapsed == null || elapsed <= 0L) {
            return reject(LocationQualityRejection.OLDER_FIX)
        }

        val currentAccuracy = requireNotNull(current.accuracyMeters)
        val currentUtcAge = (now - current.capturedAt).coerceAtLeast(0L)
        val currentElapsedAge = if (
            nowElapsedNanos != null && current.elapsedRealtimeNanos != null && current.elapsedRealtimeNanos > 0L &&
                nowElapsedNanos >= current.elapsedRealtimeNanos
        ) {
            (nowElapsedNanos - current.elapsedRealtimeNanos) / 1_000_000L
        } else {
            // Without both elapsed stamps (0 means unset), only the wall-clock age counts.
            0L
        }
        // The larger age wins, so the stored fix counts as old if either clock says so.
        val currentAge = maxOf(currentUtcAge, currentElapsedAge)
        // Example: a 10 m fix 5 s old rejects candidates coarser than 30 m, and a 25 m fix rejects
        // those above 50 m; any pending chain is dropped.
        if (
            currentAccuracy <= GOOD_ACCURACY_METERS &&
            currentAge <= PROTECT_GOOD_FIX_MILLIS &&
            accuracy > maxOf(currentAccuracy * 2.0, currentAccuracy + 20.0)
        ) {
            relocation = null
            return reject(LocationQualityRejection.LESS_PRECISE)
        }

        val uncertainty = currentAccuracy + accuracy
        val directDistance = distance(current, candidate)
        if (relocation == null && physicallyPlausible(current, candidate)) {
            return accept(candidate)
        }

        // While a jump is pending, a candidate near the accepted fix ends the chain. Example:
        // accuracies of 10 m and 10 m allow 40 m.
        if (relocation != null && directDistance <= maxOf(30.0, uncertainty * 2)) {
            return accept(candidate)
        }

        // A jump is only accepted once enough coherent fixes confirm it over a minimum time span.
        val chainValid = relocation?.let {
            candidate.capturedAt >= it.last.capturedAt && duration(it.last, candidate)?.let { chainElapsed -> chainElapsed > 0L } == true &&
                physicallyPlausible(it.last, candidate) &&
                physicallyPlausible(it.first, candidate)
        } == true
        relocation = if (chainValid) {
            requireNotNull(relocation).let { it.copy(last = candidate, count = it.count + 1) }
        } else {
            // A break in coherence restarts the chain from this candidate.
            Relocation(first = candidate, last = candidate, count = 1)
        }
        val pending = relocation!!
        val pendingDuration = duration(pending.first, candidate) ?: 0L
        // Example: chained fixes at 0, 1.5 and 3 s give a count of 3 and a span of 3000 ms, so the
        // third is accepted.
        if (pending.count >= 3 && pendingDuration >= RELOCATION_SPAN_MILLIS) {
            return accept(candidate)
        }
        return reject(LocationQualityRejection.IMPLAUSIBLE_JUMP)
    }

    private fun accept(candidate: LocationQualityFix): LocationQualityDecision {
        accepted = candidate
        relocation = null
        return LocationQualityDecision(accepted = true)
    }

    private fun reject(reason: LocationQualityRejection): LocationQualityDecision =
        LocationQualityDecision(accepted = false, rejection = reason)

    /**
     * Allowed distance is elapsed time at 55 m/s plus twice the summed accuracies. Example: 2 s
     * with 10 m and 15 m gives 110 + 50 = 160 m.
     */
    private fun physicallyPlausible(from: LocationQualityFix, to: LocationQualityFix): Boolean {
        val milliseconds = duration(from, to) ?: return false
        if (milliseconds < 0L) return false
        val uncertainty = 2 * (requireNotNull(from.accuracyMeters) + requireNotNull(to.accuracyMeters))
        val allowedMovement = milliseconds * MAX_SPEED_METERS_PER_SECOND / 1_000.0 + uncertainty
        return distance(from, to) <= allowedMovement
    }

    /**
     * Uses elapsed stamps only when both are positive, truncating to milliseconds; it returns null
     * when time runs backward.
     */
    private fun duration(from: LocationQualityFix, to: LocationQualityFix): Long? {
        val sourceElapsed = from.elapsedRealtimeNanos
        val destinationElapsed = to.elapsedRealtimeNanos
        if (sourceElapsed != null && sourceElapsed > 0L && destinationElapsed != null && destinationElapsed > 0L) {
            return if (destinationElapsed < sourceElapsed) null else (destinationElapsed - sourceElapsed) / 1_000_000L
        }
        return if (to.capturedAt < from.capturedAt) null else to.capturedAt - from.capturedAt
    }

    private fun distance(from: LocationQualityFix, to: LocationQualityFix): Double {
        val latitudeDelta = Math.toRadians(to.latitude - from.latitude)
        // Wraps the longitude gap into [-180, 180). Example: 179 to -179 gives 2 degrees, not 358.
        val longitudeDelta = Math.toRadians(((to.longitude - from.longitude + 540.0) % 360.0) - 180.0)
        val haversine = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
            cos(Math.toRadians(from.latitude)) * cos(Math.toRadians(to.latitude)) *
            (sin(longitudeDelta / 2) * sin(longitudeDelta / 2))
        // Haversine distance in meters, with clamping that guards against rounding pushing the
        // term outside [0, 1].
        return atan2(sqrt(haversine.coerceIn(0.0, 1.0)), sqrt(1 - haversine.coerceIn(0.0, 1.0))) * (6_371_008.8 * 2)
    }

    companion object {
        const val PROTECT_GOOD_FIX_MILLIS = 15_000L
        const val GOOD_ACCURACY_METERS = 25.0
        private const val MAX_SPEED_METERS_PER_SECOND = 55.0
        private const val RELOCATION_SPAN_MILLIS = 3_000L
    }
}
