package com.bravatro.delivery.notifications

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryStatus

/**
 * Shows a push only when the same actor is signed in before and after the refresh and the
 * refreshed deliveries confirm the event: an open assignment for ASSIGNED, or one that
 * disappeared for REVOKED.
 */
fun canShowOrderPush(
    event: OrderPushEvent,
    before: List<Delivery>,
    after: List<Delivery>,
    actorBefore: String?,
    actorAfter: String?,
): Boolean {
    // A sign-out or actor switch during the refresh suppresses the push.
    if (actorBefore == null || actorBefore != actorAfter) return false
    if (event.kind != "ASSIGNED" && event.kind != "REVOKED") return false
    return if (event.kind == "ASSIGNED") {
        // ASSIGNED needs the assignment listed after the refresh, owned by this actor, and not in
        // a terminal status.
        after.any {
            it.id == event.assignmentId &&
                it.driverId == actorAfter &&
                it.status !in setOf(
                    DeliveryStatus.DELIVERED,
                    DeliveryStatus.NOT_DELIVERED,
                    DeliveryStatus.CANCELLED,
                )
        }
    } else {
        // REVOKED needs it to have been this actor's before and absent afterwards. Still being
        // listed means it was not revoked.
        before.any { it.id == event.assignmentId && it.driverId == actorBefore } &&
            after.none { it.id == event.assignmentId }
    }
}
