package com.bravatro.delivery.navigation

/**
 * Accepts only a recent, accurate fix whose confirmation is not earlier than
 * its capture and not later than the current time.
 */
fun acceptedGpsReady(
    capturedAt: Long?,
    confirmedAt: Long?,
    accuracy: Double?,
    now: Long,
    minimumCapturedAt: Long? = null
): Boolean {
    if (capturedAt == null || confirmedAt == null || accuracy == null) return false
    // Non-finite or non-positive accuracy and negative times count as no usable fix.
    if (!accuracy.isFinite() || accuracy <= 0.0 || now < 0 || capturedAt < 0) return false
    val age = now - capturedAt
    val updateAge = now - confirmedAt
    // E.g. capturedAt 100_000, confirmedAt 120_000, now 125_000: age 25 s, update age 5 s, so
    // accepted if accuracy is at most 50.
    return accuracy <= 50.0 &&
        capturedAt <= now &&
        age <= 30_000L &&
        (minimumCapturedAt == null || minimumCapturedAt >= 0 && capturedAt >= minimumCapturedAt) &&
        confirmedAt >= capturedAt &&
        confirmedAt <= now &&
        updateAge <= 30_000L
}

/**
 * Navigation may hydrate only while app and map are visible and only for the
 * selected delivery.
 */
fun mayHydrateVisibleNavigation(
    appVisible: Boolean,
    mapVisible: Boolean,
    selectedDeliveryId: String?,
    navigationDeliveryId: String?
): Boolean = appVisible && mapVisible && selectedDeliveryId != null && selectedDeliveryId == navigationDeliveryId
