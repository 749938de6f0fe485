/*
 * Immutable announcement value; key identifies it for later acknowledgement.
 */
package com.bravatro.delivery.core

data class GuidanceAnnouncement(
    val key: String,
    val text: String,
    val stepIndex: Int,
    val phase: GuidanceAnnouncementPhase
)
