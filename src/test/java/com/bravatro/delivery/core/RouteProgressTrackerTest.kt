/*
 * Feeds RouteProgressTracker GPS fixes along an L-shaped route of three points: north from 19.0,
 * -70.0 to 19.005, then east to -69.995. It checks the step reached, the next instruction, the
 * distance to the next maneuver, the bearing and the fraction of the route done. It also checks
 * that off-route and wrong-direction results appear only for precise, fresh fixes, and that such
 * evidence makes AutoRouteRecalculationGate return READY. `update` takes the point, its accuracy
 * in meters, the fix time and the current time.
 */
package com.bravatro.delivery.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteProgressTrackerTest {
    /**
     * Base time; the route below expires 600_000 ms (ten minutes) after it.
     */
    private val now = 1_000_000L
    // About 556 m north, then about 525 m east to the drop-off.
    private val route = NavigationRoute(
        "route-1", "delivery-1", 1, 1L,
        listOf(RoutePoint(19.0, -70.0), RoutePoint(19.005, -70.0), RoutePoint(19.005, -69.995)),
        listOf(
            NavigationStep("Sigue recto", 556.0, 60.0, 0, 1),
            NavigationStep("Gira a la derecha", 525.0, 60.0, 1, 2, maneuverType = 1, streetName = "Calle Sol"),
            NavigationStep("Has llegado", 0.0, 0.0, 2, 2, maneuverType = 10),
        ),
        1_081.0, 120.0, now, now + 600_000L
    )

    @Test
    fun progressMovesAlongTheRouteAndItsSteps() {
        val tracker = RouteProgressTracker(route)
        val start = tracker.update(RoutePoint(19.0, -70.0001), 8.0, now, now)
        // Latitude 19.0025 is halfway up the north leg: 0.0025° of latitude is about 278 m, which
        // is the expected distance to the corner. Heading due north gives a bearing of 0.
        val half = tracker.update(RoutePoint(19.0025, -70.0), 8.0, now + 1_000, now + 1_000)
        assertFalse(start.isOffRoute || half.isOffRoute)
        assertEquals(0, half.stepIndex)
        assertEquals(1, half.nextStepIndex)
        assertEquals("Gira a la derecha", half.nextInstruction)
        assertEquals("Calle Sol", half.streetName)
        assertEquals(278.0, half.distanceToManeuverMeters!!, 3.0)
        assertTrue(half.routeFraction > start.routeFraction && half.remainingMeters < start.remainingMeters)
        assertEquals(0.0, half.bearingDegrees!!, 0.5)
        // On the east leg, 0.002° of longitude at latitude 19 is about 210 m short of the
        // drop-off. The tracker is on step 1, and the next maneuver is the arrival step with type
        // 10.
        val last = tracker.update(RoutePoint(19.005, -69.997), 8.0, now + 2_000, now + 2_000)
        assertEquals(1, last.stepIndex)
        assertEquals(10, last.maneuverType)
        assertEquals(210.0, last.distanceToManeuverMeters!!, 3.0)
        // A route with the same ID and only a later expiry keeps the tracker's progress; a
        // different route ID does not.
        assertTrue(tracker.retainForSameRoute(route.copy(expiresAt = now + 900_000L)))
        assertFalse(tracker.retainForSameRoute(route.copy(id = "route-2")))
    }

    @Test
    fun leavingOrReversingOnAPreciseFixGivesRecalculationEvidence() {
        val tracker = RouteProgressTracker(route)
        // The first precise fix on the north leg sets the furthest progress reached.
        tracker.update(RoutePoint(19.004, -70.0), 10.0, now, now)
        // 200 m off the route, but the fix is too coarse to count.
        val coarse = tracker.update(RoutePoint(19.004, -69.998), 80.0, now + 1_000, now + 1_000)
        assertFalse(coarse.isOffRoute || coarse.hasRecalculationEvidence)
        // The same point with 10 m accuracy does count as off route, and its position becomes
        // `sourcePoint` for the new route.
        val away = tracker.update(RoutePoint(19.004, -69.998), 10.0, now + 2_000, now + 2_000)
        assertTrue(away.isOffRoute && away.shouldRecalculate && away.hasRecalculationEvidence)
        assertEquals(RoutePoint(19.004, -69.998), away.sourcePoint)
        val gate = AutoRouteRecalculationGate()
        assertEquals(
            AutoRecalculationDecision.READY,
            gate.evaluate(away, now + 2_500, true, now + 2_000, now + 2_500, 10.0, false)
        )
        // Back on the route but 300 m behind the furthest point reached.
        val back = tracker.update(RoutePoint(19.0013, -70.0), 10.0, now + 3_000, now + 3_000)
        assertTrue(back.isWrongDirection && back.isOffRoute)
        // A stale fix gives no evidence.
        assertFalse(tracker.update(RoutePoint(19.004, -69.998), 10.0, now, now + 60_000).isOffRoute)
    }
}
