/*
 * Holds an assessed capture time, or null when none could be trusted.
 */
package com.bravatro.delivery.location

internal data class LocationFixTime(val capturedAt: Long?)
