/*
 * Implements NavigationRouteCache as a no-op: get returns null, so every lookup misses, and put,
 * retain, both removals and markArrived are ignored.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.Delivery

object NoNavigationRouteCache : NavigationRouteCache {
    /**
     * Because this always returns null, nothing passed to put is ever read back.
     */
    override fun get(
        actor: String,
        delivery: Delivery,
        credentialExpiresAt: Long,
        now: Long,
    ): NavigationResult? = null

    override fun put(
        actor: String,
        delivery: Delivery,
        result: NavigationResult,
        now: Long,
    ) = Unit

    override fun retain(
        actor: String,
        deliveries: List<Delivery>,
    ) = Unit

    override fun removeActor(actor: String) = Unit

    override fun removeDelivery(
        actor: String,
        deliveryId: String,
    ) = Unit

    override fun markArrived(
        actor: String,
        delivery: Delivery,
        arrivedAt: Long,
    ) = Unit
}
