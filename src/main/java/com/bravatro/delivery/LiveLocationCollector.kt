/*
 * Stores each live location on the view model before publishing, so that publishLocation reads the
 * new value.
 */
package com.bravatro.delivery

import com.bravatro.delivery.location.LiveLocationState
import kotlinx.coroutines.flow.FlowCollector

internal class LiveLocationCollector(
    private val viewModel: DeliveryViewModel,
) : FlowCollector<LiveLocationState> {

    override suspend fun emit(location: LiveLocationState) {
        viewModel.location = location
        viewModel.publishLocation()
    }
}
