/*
 * Watches the device's default network through ConnectivityManager and exposes the tracker's
 * status. start() resets the tracker, registers one callback tagged with a new generation, and
 * then passes an initial snapshot of the active network. Callback events reach the tracker through
 * update(), which drops them unless they carry the current generation. stop() bumps the
 * generation, resets the tracker and unregisters the callback. All three methods synchronize on
 * the monitor.
 */
package com.bravatro.delivery.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.StateFlow

internal class InternetConnectionMonitor(context: Context) {
    /**
     * May be null. start() then returns without registering, and the status stays at its initial
     * value.
     */
    private val manager = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)
    private val tracker = DefaultInternetTracker<Network>()
    private var registeredCallback: ConnectivityManager.NetworkCallback? = null
    private var generation = 0L

    val state: StateFlow<InternetConnectionStatus> = tracker.state

    @Synchronized
    fun start() {
        val connectivityManager = manager ?: return
        // A second start() while registered does nothing.
        if (registeredCallback != null) {
            return
        }
        tracker.reset()
        // Each registration gets its own generation number, which its callback methods capture and
        // pass to update().
        generation += 1
        val callbackGeneration = generation
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                update(callbackGeneration) { tracker.available(network) }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                update(callbackGeneration) {
                    tracker.capabilities(
                        network = network,
                        internet = capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET
                        ),
                        isValidated = capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED
                        )
                    )
                }
            }

            override fun onLost(network: Network) {
                update(callbackGeneration) { tracker.lost(network) }
            }

            override fun onBlockedStatusChanged(
                network: Network,
                blocked: Boolean
            ) {
                update(callbackGeneration) { tracker.blocked(network, blocked) }
            }
        }
        // Set before registering so update() accepts this callback's events.
        registeredCallback = callback
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
        } catch (_: RuntimeException) {
            registeredCallback = null
            generation += 1
            return
        }
        // The snapshot is read after registering, so a change between the read and registration
        // isn't lost. The tracker ignores the snapshot if events came first. A failure here leaves
        // the status UNVALIDATED until callbacks arrive.
        try {
            val network = connectivityManager.activeNetwork
            val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
            tracker.initialSnapshot(
                network = network,
                internet = capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) == true,
                isValidated = capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                ) == true
            )
        } catch (_: RuntimeException) {
        }
    }

    // Callbacks from an earlier registration are ignored.
    @Synchronized
    private fun update(
        callbackGeneration: Long,
        action: () -> Unit
    ) {
        // Example: start() uses generation 1, stop() moves it to 2, and start() moves it to 3. A
        // late event from the first callback carries 1 and is dropped.
        if (registeredCallback == null || generation != callbackGeneration) {
            return
        }
        action()
    }

    @Synchronized
    fun stop() {
        // Calling stop() without a registered callback does nothing.
        val callback = registeredCallback ?: return
        registeredCallback = null
        // The generation is bumped before unregistering, so events still in flight from this
        // callback are ignored.
        generation += 1
        // After a stop, the status reads UNVALIDATED, not OFFLINE.
        tracker.reset()
        val connectivityManager = manager ?: return
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: RuntimeException) {
        }
    }
}
