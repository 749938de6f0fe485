package com.bravatro.delivery.notifications

import kotlinx.coroutines.flow.FlowCollector

internal class ActorFilterCollector(
    private val collector: FlowCollector<String>,
    private val expectedActor: String,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Values other than expectedActor are dropped, not forwarded or buffered.
        if (value == expectedActor) collector.emit(value)
    }
}
