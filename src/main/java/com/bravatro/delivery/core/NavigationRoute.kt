/*
 * Describes a route for an assignment, and its constructor rejects any inconsistent instance.
 * Steps must cover the geometry indices in order from 0 to the last index, each one starting where
 * the previous one ended, and at least two geometry points must differ. navigationExpiresAt
 * returns the offline deadline when one is set, and the online expiry otherwise.
 */
package com.bravatro.delivery.core

data class NavigationRoute(
    val id: String,
    val assignmentId: String,
    val assignmentVersion: Int,
    val destinationRevision: Long,
    val geometry: List<RoutePoint>,
    val steps: List<NavigationStep>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val calculatedAt: Long,
    val expiresAt: Long,
    val offlineUsableUntil: Long? = null
) {
    init {
        require(
            id.isNotBlank() && id.length <= 128 && assignmentId.isNotBlank() &&
                assignmentId.length <= 128
        )
        require(assignmentVersion >= 0 && destinationRevision >= 0)
        require(geometry.size in 2..50_000 && steps.size in 1..2_000)
        require(distanceMeters.isFinite() && distanceMeters in 0.0..10_000_000.0)
        require(durationSeconds.isFinite() && durationSeconds in 0.0..604_800.0)
        // expiresAt must fall after calculatedAt and at most 30 minutes later, while the offline
        // deadline may reach 4 hours.
        require(
            calculatedAt >= 0 &&
                expiresAt > calculatedAt &&
                expiresAt - calculatedAt <= 30 * 60_000
        )
        require(
            offlineUsableUntil == null ||
                (
                    offlineUsableUntil > calculatedAt &&
                        offlineUsableUntil - calculatedAt <= 4L * 60 * 60_000
                )
        )
        require(
            steps.all {
                it.instruction.length in 1..2_000 &&
                    it.distanceMeters.isFinite() &&
                    it.distanceMeters >= 0 &&
                    it.durationSeconds.isFinite() &&
                    it.durationSeconds >= 0 &&
                    it.from in geometry.indices &&
                    it.from <= it.to &&
                    it.to in geometry.indices &&
                    (it.maneuverType == null || it.maneuverType in 0..13) &&
                    (it.streetName == null || it.streetName.length in 1..300) &&
                    (it.exitNumber == null || it.exitNumber in 1..100)
            }
        )
        require(steps.first().from == 0 && steps.last().to == geometry.lastIndex)
        // Adjacent steps share their boundary index, so together the steps form an unbroken chain
        // over the geometry.
        require(steps.zipWithNext().all { (left, right) -> left.to == right.from })
        // Consecutive duplicate points are allowed, but at least one segment must have nonzero
        // length.
        require(geometry.zipWithNext().any { (left, right) -> left != right })
    }

    /**
     * Example: with calculatedAt 0, expiresAt 1,800,000 and offlineUsableUntil 7,200,000, this
     * yields 7,200,000. The offline value wins even when it is earlier than expiresAt.
     */
    val navigationExpiresAt: Long get() = offlineUsableUntil ?: expiresAt
}
