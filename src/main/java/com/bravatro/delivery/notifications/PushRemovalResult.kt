/*
 * How far disabling went: only local, awaiting remote removal, or confirmed.
 */
package com.bravatro.delivery.notifications

internal enum class PushRemovalResult {
    LOCAL_ONLY,
    PENDING,
    CONFIRMED
}
