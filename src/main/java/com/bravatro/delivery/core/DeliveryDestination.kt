/*
 * Validates a handoff place when it is built, so every instance has finite, in-range coordinates,
 * a positive confirmation time and the fields its source requires.
 */
package com.bravatro.delivery.core

/**
 * Confirmed handoff place. [capturedAt] is present only for device measurements;
 * [confirmedAt] records when the place was confirmed.
 */
data class DeliveryDestination(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val source: DestinationSource,
    val capturedAt: Long?,
    val confirmedAt: Long,
) {
    init {
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
        require(confirmedAt > 0)
        // A device fix needs finite accuracy above 0 and at most 100 000 metres, plus a capture
        // time. A pin must leave both null, so capturedAt alone tells the two sources apart.
        when (source) {
            DestinationSource.DEVICE -> {
                require(accuracyMeters != null && accuracyMeters.isFinite() && accuracyMeters > 0.0 && accuracyMeters <= 100_000.0)
                require(capturedAt != null && capturedAt >= 0)
            }
            DestinationSource.PIN -> require(accuracyMeters == null && capturedAt == null)
        }
    }
}
