package com.bravatro.delivery.notifications

/**
 * Actors whose push device removal the server has not yet confirmed, kept on the phone until a
 * retry confirms it.
 */
internal interface PendingPushRemovals {
    fun contains(actor: String): Boolean
    fun add(actor: String)
    fun remove(actor: String)
}
