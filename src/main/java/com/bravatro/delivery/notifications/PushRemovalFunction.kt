package com.bravatro.delivery.notifications

import com.bravatro.delivery.data.remote.RemoteDeliveryRepository

/**
 * A bound reference, so the returned function always calls this repository instance.
 */
internal fun RemoteDeliveryRepository.removalFunction(): suspend (String) -> Unit = this::unregisterPushDevice
