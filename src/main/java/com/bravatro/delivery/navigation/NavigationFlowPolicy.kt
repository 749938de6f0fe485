/*
 * Decides whether one requested navigation scope should idle, suspend, guide, wait or calculate a
 * route. request arms a scope and clears any provider block. observeFix sets the GPS freshness
 * floor, and pause or invalidateUnless drop the request. evaluate checks its gates in a fixed
 * order. calculationAttempt and calculationFailure delay the next calculation or block the
 * provider.
 */
package com.bravatro.delivery.navigation

/** Keeps one active route request tied to the visible delivery and fresh GPS. */
class NavigationFlowPolicy {
    private var calculateAfter: Long = 0L
    private var requested: NavigationIntentScope? = null
    var minimumGpsCapturedAt: Long? = null
        private set
    private var providerBlocked = false
    var blockedCode: String? = null
        private set
    private var quotaActor: String? = null
    private var quotaDemonstration: Boolean? = null

    fun request(scope: NavigationIntentScope, minimumGpsCapturedAt: Long? = null) {
        // Cooldown resets only when the actor or the demonstration flag changes, so a new delivery
        // for the same actor keeps it.
        if (quotaActor != scope.actor || quotaDemonstration != scope.demonstration) calculateAfter = 0L
        quotaActor = scope.actor
        quotaDemonstration = scope.demonstration
        requested = scope
        providerBlocked = false
        blockedCode = null
        // A negative floor counts as none, so observeFix will set it from the first fix.
        this.minimumGpsCapturedAt = minimumGpsCapturedAt?.takeIf { it >= 0 }
    }

    fun observeFix(scope: NavigationIntentScope?, capturedAt: Long) {
        // The first fix observed for the request becomes the lower freshness boundary.
        if (requestedFor(scope) && minimumGpsCapturedAt == null && capturedAt >= 0) {
            minimumGpsCapturedAt = capturedAt
        }
    }

    fun pause() {
        requested = null
        minimumGpsCapturedAt = null
    }

    fun requestedFor(scope: NavigationIntentScope?) = scope != null && requested == scope

    fun invalidateUnless(scope: NavigationIntentScope?) {
        // A null scope also pauses, unless nothing is requested.
        if (scope != requested) pause()
    }

    fun evaluate(
        scope: NavigationIntentScope?,
        selected: Boolean,
        appVisible: Boolean,
        mapVisible: Boolean,
        onRoute: Boolean,
        routeValid: Boolean,
        tracking: Boolean,
        preciseFreshGps: Boolean,
        online: Boolean,
        serverReady: Boolean,
        busy: Boolean,
        now: Long
    ): NavigationFlowPlan {
        if (!requestedFor(scope) || !onRoute) return NavigationFlowPlan.IDLE
        if (!selected || !appVisible || !mapVisible) return NavigationFlowPlan.SUSPEND
        if (!tracking || !preciseFreshGps) return NavigationFlowPlan.WAIT_GPS
        // A valid route guides even while offline or provider-blocked, because those gates come
        // later.
        if (routeValid) return NavigationFlowPlan.GUIDE
        if (!online) return NavigationFlowPlan.WAIT_INTERNET
        if (!serverReady) return NavigationFlowPlan.WAIT_SERVER
        if (providerBlocked) return NavigationFlowPlan.WAIT_PROVIDER
        // Example: an attempt at 1000 sets calculateAfter to 31000. At 20000 this waits, and at
        // 31000 it calculates unless busy.
        return if (busy || now < calculateAfter) NavigationFlowPlan.WAIT_COOLDOWN else NavigationFlowPlan.CALCULATE
    }

    /**
     * maxOf keeps a longer failure backoff from being shortened.
     */
    fun calculationAttempt(now: Long) { calculateAfter = maxOf(calculateAfter, now + 30_000L) }

    /**
     * Provider codes block until the next request, and a position change leaves cooldown as it is.
     * Any other code, null included, backs off 60 seconds.
     */
    fun calculationFailure(code: String?, now: Long) {
        when (code) {
            "ROUTING_PROVIDER_LIMIT", "ROUTING_NOT_CONFIGURED", "ROUTING_QUOTA" -> {
                providerBlocked = true
                blockedCode = code
            }
            "ROUTING_POSITION_CHANGED" -> Unit
            else -> calculateAfter = maxOf(calculateAfter, now + 60_000L)
        }
    }
}
