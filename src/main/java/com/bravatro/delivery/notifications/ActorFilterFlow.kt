package com.bravatro.delivery.notifications

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collection re-collects the source and passes on only values equal to expectedActor.
 */
internal fun Flow<String>.withActorFilter(expectedActor: String): Flow<String> {
    return object : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            this@withActorFilter.collect(ActorFilterCollector(collector, expectedActor))
        }
    }
}
