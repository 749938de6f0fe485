package com.bravatro.delivery

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StoppingCollector(
    private val viewModel: DeliveryViewModel,
) : FlowCollector<Boolean> {

    /**
     * Each emission overwrites gpsStopPending in the UI state.
     */
    override suspend fun emit(stopping: Boolean) {
        viewModel.mutableState.update { it.copy(gpsStopPending = stopping) }
    }
}
