/*
 * Outcomes AutoRouteRecalculationGate returns when deciding whether an automatic route
 * recalculation may start.
 */
package com.bravatro.delivery.core

enum class AutoRecalculationDecision {
    NONE,
    WAITING_FOR_INTERNET,
    WAITING_FOR_GPS,
    COOLDOWN,
    PROVIDER_BLOCKED,
    READY
}
