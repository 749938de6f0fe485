package com.bravatro.delivery

import kotlinx.coroutines.flow.update

/**
 * Called when reading the demo data fails: the local data is kept and flagged for review.
 */
internal fun DeliveryViewModel.markDemoDataForReview() {
    // Outside demo mode nothing changes; in demo mode loading also ends.
    if (isDemo) {
        mutableState.update {
            it.copy(
                message = "Los datos locales necesitan revisi\u00f3n. No se han eliminado.",
                isLoading = false,
                storageError = true,
            )
        }
    }
}
