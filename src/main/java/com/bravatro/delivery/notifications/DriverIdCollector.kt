package com.bravatro.delivery.notifications

import com.bravatro.delivery.data.remote.RemoteDeliveryState
import kotlinx.coroutines.flow.FlowCollector

internal class DriverIdCollector(
    private val collector: FlowCollector<String?>,
    private val notifications: PushNotifications,
) : FlowCollector<RemoteDeliveryState> {
    override suspend fun emit(value: RemoteDeliveryState) {
        // Downstream sees null when unauthenticated, in demo mode, or when no driver is present.
        collector.emit(
            if (value.authenticated && !notifications.isDemo()) value.driver?.id else null,
        )
    }
}
