package com.bravatro.delivery.core

/** Provenance of the handoff destination. Device captures carry accuracy and a nonnegative capture timestamp. */
enum class DestinationSource {
    DEVICE,
    /**
     * Has no accuracy or capture time, as DeliveryDestination enforces.
     */
    PIN,
}
