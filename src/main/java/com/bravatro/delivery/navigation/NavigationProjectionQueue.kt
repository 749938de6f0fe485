/*
 * Projects GPS fixes onto the route one at a time on a coroutine, then publishes each fix with its
 * result, which may be null. offer never suspends. close stops intake and cancels the worker, so a
 * fix still being projected may never be published.
 */
package com.bravatro.delivery.navigation

import com.bravatro.delivery.core.RouteProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class NavigationProjectionQueue(
    scope: CoroutineScope,
    private val project: suspend (NavigationProjectionFix) -> RouteProgress?,
    private val publish: (NavigationProjectionFix, RouteProgress?) -> Unit
) {
    // Only the latest pending fix is kept; a newer fix replaces one not yet projected.
    private val fixes = Channel<NavigationProjectionFix>(Channel.CONFLATED)
    val job: Job = scope.launch {
        for (fix in fixes) {
            publish(fix, project(fix))
        }
    }

    fun offer(fix: NavigationProjectionFix): Boolean = fixes.trySend(fix).isSuccess

    fun close() {
        fixes.close()
        job.cancel()
    }
}
