/*
 * Holds a route, or null with an optional reason, plus arrival and offline-save details.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.NavigationRoute

data class NavigationResult(
    val route: NavigationRoute?,
    val reason: String? = null,
    val arrivedAt: Long? = null,
    val savedOffline: Boolean = false,
    val savedUntil: Long? = null,
)
