/*
 * Each connectivity emission is handled in a fixed order: detect a reconnection, write the status
 * into UI state, re-request navigation where needed, then start a timer that clears the notice.
 * The internetNotice job is shared on the view model, so only the newest notice timer stays alive.
 */
package com.bravatro.delivery

import androidx.lifecycle.viewModelScope
import com.bravatro.delivery.navigation.mayHydrateVisibleNavigation
import com.bravatro.delivery.network.InternetConnectionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Applies connectivity changes to the UI state and re-requests navigation when the visible
 * route no longer matches the connection. A restored connection shows a short-lived notice.
 */
internal class InternetStatusCollector(
    private val viewModel: DeliveryViewModel,
) : FlowCollector<InternetConnectionStatus> {

    override suspend fun emit(latest: InternetConnectionStatus) {
        // True only on a transition from any non-ONLINE status into ONLINE; it must be read before
        // the update below overwrites internetStatus.
        val reconnected =
            viewModel.mutableState.value.internetStatus != InternetConnectionStatus.ONLINE &&
                latest == InternetConnectionStatus.ONLINE
        // Stops an earlier timer so that it cannot clear internetRestored too early for this new
        // emission.
        viewModel.internetNotice?.cancel()
        viewModel.mutableState.update {
            it.copy(
                internetStatus = latest,
                internetRestored = reconnected,
                restaurantCheckPending = it.restaurantCheckPending || latest != InternetConnectionStatus.ONLINE,
            )
        }

        val navigationVisible = mayHydrateVisibleNavigation(
            viewModel.visible,
            viewModel.navigationDisplayVisible,
            viewModel.state.value.selectedDeliveryId,
            viewModel.state.value.navigation?.deliveryId,
        )
        // Going OFFLINE while an online route is visible asks for an offline route.
        if (
            navigationVisible &&
            latest == InternetConnectionStatus.OFFLINE &&
            viewModel.state.value.navigation?.isOfflineRoute == false
        ) {
            viewModel.requestNavigation(false, true)
        }
        // After reconnecting, an offline route whose navigation has not been requested is
        // replaced.
        if (
            navigationVisible &&
            reconnected &&
            viewModel.state.value.navigation?.let { it.isOfflineRoute && !it.navigationRequested } == true
        ) {
            viewModel.requestNavigation(false, true)
        }
        viewModel.recoverNavigationIntent()
        if (reconnected) viewModel.maybeAutoRecalculate()
        if (reconnected) {
            viewModel.internetNotice = viewModel.viewModelScope.launch {
                // The restored notice clears itself after six seconds unless a later emission
                // cancels this job first.
                delay(6_000L)
                viewModel.mutableState.update { it.copy(internetRestored = false) }
            }
        }
    }
}
