package com.bravatro.delivery.notifications

import kotlinx.coroutines.flow.FlowCollector

internal class ActorChangeCollector(private val notifications: PushNotifications) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Repeated values are ignored, so generations, configuration and shown notifications reset
        // only on a real change.
        if (notifications.actor == value) return
        val previous = notifications.actor
        notifications.actor = value
        notifications.generation.incrementAndGet()
        notifications.sessionGeneration.incrementAndGet()
        notifications.configuration = null
        // Clearing under displayLock stops it from interleaving with other code holding that lock.
        synchronized(notifications.displayLock) { OrderNotifications.clear(notifications.context) }
        if (value == null) {
            // A cleared account can no longer own the stored consent, so drop it.
            if (previous != null) {
                notifications.prefs.edit().remove("consentActor").apply()
            }
            notifications.mutableState.value = PushState()
        } else {
            notifications.refresh()
        }
        // Publish the active session only after the state above has been updated.
        notifications.activeSession.value = value
    }
}
