package com.bravatro.delivery

import com.bravatro.delivery.core.DomainException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs an operation and reports its failure: cancellation is passed on, a [DomainException]
 * shows its own message and any other exception shows a generic connection message. The busy
 * flags are always cleared afterwards.
 */
internal suspend fun DeliveryViewModel.performBlock(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Rethrown so cancelling the caller's coroutine is not reported as a failure.
        throw cancelled
    } catch (error: DomainException) {
        // A DomainException without a message falls back to a generic text.
        showMessage(error.message ?: "Operaci\u00f3n no v\u00e1lida.")
    } catch (error: Exception) {
        showMessage("No se pudo completar la operaci\u00f3n. Revisa la conexi\u00f3n y vuelve a intentar.")
    } finally {
        // Runs after success, failure and cancellation alike.
        clearBusy()
    }
}

private fun DeliveryViewModel.clearBusy() {
    mutableState.update { it.copy(isLoading = false, isBusy = false) }
}
