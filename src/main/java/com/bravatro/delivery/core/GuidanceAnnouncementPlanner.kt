/*
 * Chooses at most one spoken guidance announcement per call from route progress, and remembers
 * which ones were already spoken. next() rejects stale, inaccurate or off-route readings, picks a
 * phase from the distance to the next maneuver, and builds a key from route, step and phase. It
 * returns null when that key is already in the spoken set. acknowledge() must be called after
 * speaking, or the same announcement comes back on every call. The spoken set can be saved with
 * acknowledgedKeys() and passed to a new planner, and it is capped at 300 keys.
 */
package com.bravatro.delivery.core

import kotlin.math.roundToInt

class GuidanceAnnouncementPlanner(acknowledged: Set<String> = emptySet()) {
    /**
     * toMutableSet keeps insertion order, so the first element is the oldest key, which the
     * eviction loop in acknowledge relies on.
     */
    private val spoken = acknowledged.takeLastBounded(300).toMutableSet()

    fun acknowledgedKeys(): Set<String> = spoken.toSet()

    fun next(route: NavigationRoute, progress: RouteProgress, now: Long): GuidanceAnnouncement? {
        // Guards require a live route, a location no older than 15 s and not from the future, and
        // a finite accuracy within MAX_GUIDANCE_ACCURACY_METERS.
        if (now < 0L || route.navigationExpiresAt <= now || progress.isOffRoute) return null
        if (progress.locationCapturedAt <= 0L || progress.locationCapturedAt > now || now - progress.locationCapturedAt > 15_000L) return null
        if (!progress.positionAccuracyMeters.isFinite() || progress.positionAccuracyMeters !in 0.0..MAX_GUIDANCE_ACCURACY_METERS) return null
        // With no next step, the final-approach text is keyed to the current step.
        val stepIndex = progress.nextStepIndex ?: progress.stepIndex
        val distance = progress.distanceToManeuverMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
        val rawInstruction = if (progress.nextStepIndex == null) {
            "Sigue el recorrido hasta el punto de entrega."
        } else {
            progress.nextInstruction ?: progress.instruction
        }
        val instruction = drivingInstructionText(rawInstruction.trim(), progress.maneuverType).take(500)
        // Checks run in priority order: DESTINATION first, and TURN also needs accuracy of at most
        // 35 m. For example, 25 m at 50 m accuracy gives NEAR.
        val phase = when {
            (progress.maneuverType == 10 || progress.nextStepIndex == null) && distance <= 80.0 -> GuidanceAnnouncementPhase.DESTINATION
            distance <= 30.0 && progress.positionAccuracyMeters <= 35.0 -> GuidanceAnnouncementPhase.TURN
            distance <= 90.0 -> GuidanceAnnouncementPhase.NEAR
            distance <= 300.0 -> GuidanceAnnouncementPhase.PREPARE
            else -> GuidanceAnnouncementPhase.START
        }
        val key = key(route.id, stepIndex, phase)
        val startKey = key(route.id, -1, GuidanceAnnouncementPhase.START)
        // START is spoken once per route, whatever the step.
        if (key in spoken || (startKey in spoken && phase == GuidanceAnnouncementPhase.START)) return null
        val text = when (phase) {
            GuidanceAnnouncementPhase.START -> "Guía por voz activada. Sigue el recorrido indicado."
            GuidanceAnnouncementPhase.PREPARE -> "En ${roundedMeters(distance)} metros. $instruction"
            GuidanceAnnouncementPhase.NEAR -> "Próximamente. $instruction"
            GuidanceAnnouncementPhase.TURN -> "Ahora. $instruction"
            GuidanceAnnouncementPhase.DESTINATION -> "El punto de entrega está cerca. Comprueba la dirección y registra tu llegada cuando estés en el lugar."
        }
        return GuidanceAnnouncement(key, text, stepIndex, phase)
    }

    /**
     * Acknowledging a phase also marks the less urgent phases of that step. After NEAR, a later
     * 200 m reading won't say PREPARE, and TURN or DESTINATION mark every phase.
     */
    fun acknowledge(routeId: String, announcement: GuidanceAnnouncement) {
        spoken += key(routeId, -1, GuidanceAnnouncementPhase.START)
        val phases = when (announcement.phase) {
            GuidanceAnnouncementPhase.START -> emptyList()
            GuidanceAnnouncementPhase.PREPARE -> listOf(GuidanceAnnouncementPhase.PREPARE)
            GuidanceAnnouncementPhase.NEAR -> listOf(GuidanceAnnouncementPhase.PREPARE, GuidanceAnnouncementPhase.NEAR)
            GuidanceAnnouncementPhase.TURN, GuidanceAnnouncementPhase.DESTINATION -> GuidanceAnnouncementPhase.entries
        }
        phases.forEach { spoken += key(routeId, announcement.stepIndex, it) }
        // Evict the oldest keys but always keep the route's start marker.
        while (spoken.size > 300) spoken.remove(spoken.first { it != key(routeId, -1, GuidanceAnnouncementPhase.START) })
    }

    private fun roundedMeters(value: Double): Int = when {
        // Rounds to 50 m steps from 100 m up and to 10 m steps below that. For example, 237
        // becomes 250, 102 becomes 100, 64 becomes 60, and 3 becomes 10 through the floor.
        value >= 100.0 -> ((value / 50).roundToInt() * 50).coerceAtLeast(100)
        else -> ((value / 10).roundToInt() * 10).coerceAtLeast(10)
    }

    private fun key(routeId: String, step: Int, phase: GuidanceAnnouncementPhase) =
        "$routeId:$step:${phase.name}"
}
