/*
 * Runs stop actions one at a time, in the order stop is called, and reports through stopping
 * whether any are still unfinished. Each new job first joins the previously launched job. A
 * counter under monitor tracks launched jobs not yet complete. awaitPendingStops lets a caller
 * suspend until the whole chain, including jobs added meanwhile, has finished.
 */
package com.bravatro.delivery.location

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GpsTurnCoordinator(
    private val scope: CoroutineScope
) {
    // Guards lastStop, pendingStops and the stopping flag.
    private val monitor = Any()
    private val mutableStopping = MutableStateFlow(false)
    private var lastStop: Job? = null
    private var pendingStops = 0

    val stopping: StateFlow<Boolean> = mutableStopping.asStateFlow()

    /**
     * The job starts lazily so that lastStop and the completion handler are set before the action
     * can run. The handler also fires on failure or cancellation, so the counter always drops
     * back. For example, two quick calls give a count of 2, and stopping only turns false after
     * both finish.
     */
    fun stop(action: suspend () -> Unit): Job = synchronized(monitor) {
        val previous = lastStop
        pendingStops += 1
        mutableStopping.value = true
        scope.launch(start = CoroutineStart.LAZY) {
            previous?.join()
            action()
        }.also { created ->
            lastStop = created
            created.invokeOnCompletion {
                synchronized(monitor) {
                    pendingStops -= 1
                    mutableStopping.value = pendingStops > 0
                }
            }
            created.start()
        }
    }

    suspend fun awaitPendingStops() {
        while (true) {
            val observed = synchronized(monitor) { lastStop }
            observed?.join()
            // If another stop replaced lastStop during the join, the loop joins the newer job as
            // well. It returns at once when nothing was ever queued.
            val unchanged = synchronized(monitor) { observed === lastStop }
            if (unchanged) return
        }
    }
}
