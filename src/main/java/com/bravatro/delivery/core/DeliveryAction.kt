/*
 * Lists the four actions that can be applied to a delivery.
 */
package com.bravatro.delivery.core

enum class DeliveryAction {
        ACKNOWLEDGE,
        PICK_UP,
        START_ROUTE,
        COMPLETE
    }
