/*
 * One navigation request; full-field equality decides whether the policy still holds it.
 */
package com.bravatro.delivery.navigation

import com.bravatro.delivery.core.DeliveryDestination

data class NavigationIntentScope(val actor: String, val deliveryId: String, val version: Int, val destination: DeliveryDestination, val demonstration: Boolean)
