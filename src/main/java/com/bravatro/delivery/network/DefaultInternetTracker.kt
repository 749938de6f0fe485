/*
 * Reduces default-network callback events, generic over the network type N, to one published
 * status. An available event switches to a new network and clears its flags. Capability, blocked
 * and lost events apply only when they name the current network. A one-time snapshot is accepted
 * only until the first event arrives. Every public method is synchronized, so events and the
 * snapshot never interleave.
 */
package com.bravatro.delivery.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DefaultInternetTracker<N : Any> {
    private var currentNetwork: N? = null
    private var hasInternet = false
    private var validated = false
    private var blocked = false
    private var receivedEvents = false
    private val mutableState = MutableStateFlow(InternetConnectionStatus.UNVALIDATED)
    val state: StateFlow<InternetConnectionStatus> = mutableState.asStateFlow()

    @Synchronized
    fun reset() {
        currentNetwork = null
        hasInternet = false
        validated = false
        blocked = false
        receivedEvents = false
        mutableState.value = InternetConnectionStatus.UNVALIDATED
    }

    @Synchronized
    fun initialSnapshot(
        network: N?,
        internet: Boolean,
        isValidated: Boolean
    ) {
        // Once any event has arrived, the snapshot may be older than what the events reported, so
        // it is dropped. Only reset() clears this guard.
        if (receivedEvents) {
            return
        }
        currentNetwork = network
        hasInternet = internet
        validated = isValidated
        blocked = false
        publish()
    }

    @Synchronized
    fun available(network: N) {
        receivedEvents = true
        // A repeated available for the same network keeps its existing capability and blocked
        // flags.
        if (currentNetwork != network) {
            currentNetwork = network
            hasInternet = false
            validated = false
            blocked = false
            publish()
        }
    }

    @Synchronized
    fun capabilities(
        network: N,
        internet: Boolean,
        isValidated: Boolean
    ) {
        receivedEvents = true
        // Events naming a network other than the current default are ignored. A network first has
        // to become current through available or the snapshot.
        if (currentNetwork != network) {
            return
        }
        hasInternet = internet
        validated = isValidated
        publish()
    }

    @Synchronized
    fun lost(network: N) {
        receivedEvents = true
        if (currentNetwork != network) {
            return
        }
        currentNetwork = null
        hasInternet = false
        validated = false
        blocked = false
        publish()
    }

    @Synchronized
    fun blocked(
        network: N,
        isBlocked: Boolean
    ) {
        receivedEvents = true
        if (currentNetwork != network) {
            return
        }
        blocked = isBlocked
        publish()
    }

    private fun publish() {
        // Example: the current network has internet but is not yet validated, giving UNVALIDATED.
        // Once validated and unblocked, it becomes ONLINE.
        mutableState.value = when {
            currentNetwork == null -> InternetConnectionStatus.OFFLINE
            hasInternet && validated && !blocked -> InternetConnectionStatus.ONLINE
            else -> InternetConnectionStatus.UNVALIDATED
        }
    }
}
