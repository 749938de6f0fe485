/*
 * Lifecycle states; nextAction offers no step from the last three.
 */
package com.bravatro.delivery.core

enum class DeliveryStatus {
    ASSIGNED,
    ACKNOWLEDGED,
    PICKED_UP,
    ON_ROUTE,
    DELIVERED,
    NOT_DELIVERED,
    CANCELLED,
}
