/*
 * Turns notifications off locally, then tries to remove the actor remotely. The actor stays in the
 * pending set until removal succeeds, so retry can finish it later.
 */
package com.bravatro.delivery.notifications

import java.util.concurrent.CancellationException

internal class PushRemovalCoordinator(
    private val pending: PendingPushRemovals,
    private val currentActor: () -> String?,
    private val removeRemote: suspend (String) -> Unit
) {
    suspend fun disable(
        actor: String?,
        disableLocally: () -> Unit
    ): PushRemovalResult {
        // The actor is marked pending first, so a later retry can still find it.
        actor?.let(pending::add)
        disableLocally()
        if (actor == null) return PushRemovalResult.LOCAL_ONLY
        return retry(actor)
    }

    suspend fun retry(actor: String): PushRemovalResult {
        if (!pending.contains(actor)) return PushRemovalResult.LOCAL_ONLY
        // Only the actor currently signed in is removed remotely; any other actor stays pending.
        if (currentActor() != actor) return PushRemovalResult.PENDING
        try {
            removeRemote(actor)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return PushRemovalResult.PENDING
        }
        return try {
            pending.remove(actor)
            PushRemovalResult.CONFIRMED
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            PushRemovalResult.PENDING
        }
    }
}
