/*
 * Copies each push notification state into the UI state, mapping the available, enabled, busy and
 * status fields one to one and leaving other fields unchanged.
 */
package com.bravatro.delivery

import com.bravatro.delivery.notifications.PushState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PushStateCollector(
    private val viewModel: DeliveryViewModel,
) : FlowCollector<PushState> {

    override suspend fun emit(push: PushState) {
        viewModel.mutableState.update {
            it.copy(
                notificationAvailable = push.available,
                notificationsEnabled = push.enabled,
                notificationBusy = push.busy,
                notificationStatus = push.status,
            )
        }
    }
}
