package com.bravatro.delivery.data.remote

private fun RemoteDeliveryRepository.logoutCleanupBlock() {
    // Local data is cleared before the signed-out state is emitted.
    clearLocalSession()
    emit(null, null, false)
}
