package com.bravatro.delivery.notifications

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class IdentifierCompletionListener(
    private val continuation: CancellableContinuation<String>,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // Completion after cancellation is ignored, because a cancelled continuation must not be
        // resumed.
        if (!continuation.isActive) return
        // The result is read only on success, since reading it from a failed task throws.
        if (task.isSuccessful) continuation.resume(task.result)
        else continuation.resumeWithException(
            task.exception ?: IllegalStateException("Firebase installation unavailable"),
        )
    }
}
