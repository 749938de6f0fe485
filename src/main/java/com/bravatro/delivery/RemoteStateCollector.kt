/*
 * Records every remote state, even in demo mode, and outside demo mode stops tracking on a driver
 * change or lost authentication before publishing it.
 */
package com.bravatro.delivery

import com.bravatro.delivery.data.remote.RemoteDeliveryState
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteStateCollector(
    private val viewModel: DeliveryViewModel,
) : FlowCollector<RemoteDeliveryState> {

    override suspend fun emit(latest: RemoteDeliveryState) {
        // Read before the overwrite; a null previous id never stops tracking.
        val previousDriverId = viewModel.remoteSnapshot.driver?.id
        viewModel.remoteSnapshot = latest
        if (viewModel.isDemo) return
        if (
            previousDriverId != null &&
            (latest.driver?.id != previousDriverId || !latest.authenticated)
        ) {
            viewModel.stopTracking()
        }
        viewModel.publishRemote()
    }
}
