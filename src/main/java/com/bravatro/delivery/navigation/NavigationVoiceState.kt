/*
 * Immutable snapshot of voice readiness, speaking flag, and the user-facing message.
 */
package com.bravatro.delivery.navigation

internal data class NavigationVoiceState(
    val ready: Boolean = false,
    val speaking: Boolean = false,
    val message: String = "Voz desactivada"
)
