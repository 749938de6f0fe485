/*
 * Defines per-actor storage of navigation results by delivery: lookup receives the credential
 * expiry and the current time, and the other members store, prune to a delivery list, remove
 * entries and record arrival.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.Delivery

interface NavigationRouteCache {
    fun get(
        actor: String,
        delivery: Delivery,
        credentialExpiresAt: Long,
        now: Long,
    ): NavigationResult?

    fun put(
        actor: String,
        delivery: Delivery,
        result: NavigationResult,
        now: Long,
    )

    fun retain(
        actor: String,
        deliveries: List<Delivery>,
    )

    fun removeActor(actor: String)

    fun removeDelivery(
        actor: String,
        deliveryId: String,
    )

    fun markArrived(
        actor: String,
        delivery: Delivery,
        arrivedAt: Long,
    )
}
