/*
 * Holds in one immutable value what a navigation screen shows for one delivery: route, loading and
 * guidance flags, progress, arrival, and offline or recalculation status.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.RouteProgress

/**
 * Only deliveryId and version lack defaults, so a new instance starts with no route and every flag
 * false.
 */
data class NavigationUiState(
    val deliveryId: String,
    val version: Int,
    val route: NavigationRoute? = null,
    val isLoading: Boolean = false,
    val message: String? = null,
    val isGuiding: Boolean = false,
    val progress: RouteProgress? = null,
    val arrivedAt: Long? = null,
    val isOfflineRoute: Boolean = false,
    val offlineValidUntil: Long? = null,
    val navigationRequested: Boolean = false,
    val isRecoveringRoute: Boolean = false,
    val autoRecalculationStatus: String? = null,
    val autoRecalculationWaitSeconds: Int? = null,
)
