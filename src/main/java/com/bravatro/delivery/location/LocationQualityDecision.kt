/*
 * Outcome of one gate evaluation, carrying a rejection reason only when refused.
 */
package com.bravatro.delivery.location

internal data class LocationQualityDecision(
    val accepted: Boolean,
    val rejection: LocationQualityRejection? = null,
)
