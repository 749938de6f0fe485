/*
 * Notification state for the screen, defaulting to unavailable, off and idle.
 */
package com.bravatro.delivery.notifications

internal data class PushState(
    val available: Boolean = false,
    val enabled: Boolean = false,
    val busy: Boolean = false,
    val status: String = "Los avisos de pedidos se comprueban al iniciar sesión."
)
