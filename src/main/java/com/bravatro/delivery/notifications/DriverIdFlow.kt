package com.bravatro.delivery.notifications

import com.bravatro.delivery.data.remote.RemoteDeliveryState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each delivery state to a driver id; isDemo is checked on every emission, not once.
 */
internal fun Flow<RemoteDeliveryState>.withDriverId(notifications: PushNotifications): Flow<String?> {
    return object : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            this@withDriverId.collect(DriverIdCollector(collector, notifications))
        }
    }
}
