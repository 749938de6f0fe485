package com.bravatro.delivery.notifications

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class RegistrationCompletionListener<TResult>(
    private val continuation: CancellableContinuation<Unit>,
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        // Completion after cancellation is ignored, because a cancelled continuation must not be
        // resumed again.
        if (!continuation.isActive) return
        // A failed task with no exception still fails the caller, with a generic error.
        if (task.isSuccessful) continuation.resume(Unit)
        else continuation.resumeWithException(task.exception ?: IllegalStateException("Firebase registration failed"))
    }
}
