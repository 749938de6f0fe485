/*
 * Stores each demo snapshot on the view model, then republishes demo state, but only while demo
 * mode is active.
 */
package com.bravatro.delivery

import com.bravatro.delivery.data.DemoSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class DemoSnapshotCollector(
    private val viewModel: DeliveryViewModel,
) : FlowCollector<DemoSnapshot> {

    override suspend fun emit(latest: DemoSnapshot) {
        viewModel.snapshot = latest
        if (viewModel.isDemo) viewModel.publishDemo()
    }
}
