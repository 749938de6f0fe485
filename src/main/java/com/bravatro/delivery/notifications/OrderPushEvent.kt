/*
 * Holds a validated order push payload; parse returns null unless all four keys are present, kind
 * is ASSIGNED or REVOKED, both ids are 1 to 128 letters, digits, underscores or hyphens, and
 * orderCode is 1 to 40 of those characters or '#'.
 */
package com.bravatro.delivery.notifications

data class OrderPushEvent(
    val eventId: String,
    val kind: String,
    val assignmentId: String,
    val orderCode: String,
) {
    companion object {
        fun parse(data: Map<String, String>): OrderPushEvent? {
            val eventId = data["eventId"] ?: return null
            val assignmentId = data["assignmentId"] ?: return null
            val kind = (data["kind"]?.takeIf { it == "ASSIGNED" || it == "REVOKED" }) ?: return null
            val orderCode = data["orderCode"] ?: return null
            if (!eventId.matches(Regex("[A-Za-z0-9_-]{1,128}")) || !assignmentId.matches(Regex("[A-Za-z0-9_-]{1,128}")) || !orderCode.matches(Regex("[A-Za-z0-9#_-]{1,40}"))) return null
            return OrderPushEvent(eventId, kind, assignmentId, orderCode)
        }
    }
}
