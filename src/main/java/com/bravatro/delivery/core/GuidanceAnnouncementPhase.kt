/*
 * Announcement stages, ordered from farthest from the maneuver to closest.
 */
package com.bravatro.delivery.core

enum class GuidanceAnnouncementPhase { START, PREPARE, NEAR, TURN, DESTINATION }
