package com.bravatro.delivery.notifications

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until deletion completes; cancelling the caller leaves the task itself running.
 */
internal suspend fun awaitRemoval(deletion: Task<Void>): Unit = suspendCancellableCoroutine<Unit> { continuation ->
    deletion.addOnCompleteListener(RemovalCompletionListener(continuation))
}
