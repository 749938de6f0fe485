package com.bravatro.delivery.data.remote

private suspend fun RemoteDeliveryRepository.endTrackingShiftBlock(
    expectedTrackingScopeId: String?,
    driverId: String
) {
    val trackedScopeId = expectedTrackingScopeId ?: return
    // Drop the call if the driver or tracking scope changed since it was scheduled.
    if ((state.value.driver?.id != driverId || state.value.trackingScopeId != trackedScopeId)) return
    requireTrackingActor(driverId)
    val account = account()
    val tracking = account.tracking
    // Nothing was started on the server, so there is no shift to close.
    if (tracking.startOperationId == null && tracking.sessionId == null) return
    // Reuse an existing endOperationId so a retried end repeats the same operation.
    updateTracking(
        tracking.copy(
            pending = null,
            endOperationId = tracking.endOperationId ?: newId(),
            stopRequested = true,
            nextStartOperationId = null,
            nextCaptureNotBefore = 0L
        )
    )
    endTrackingLocked()
    emit(status = null)
}
