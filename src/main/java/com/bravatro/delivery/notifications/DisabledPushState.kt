/*
 * Builds the push state shown after notifications are turned off: it keeps the given availability,
 * clears enabled and busy, and picks a Spanish status from how far the removal got.
 */
package com.bravatro.delivery.notifications

internal fun disabledPushState(
    result: PushRemovalResult,
    available: Boolean
): PushState {
    val status = when (result) {
        PushRemovalResult.LOCAL_ONLY ->
            "Avisos de pedidos desactivados en este teléfono."

        PushRemovalResult.PENDING ->
            "Avisos desactivados en este teléfono. Falta confirmar la retirada " +
                "en el restaurante. Recupera Internet y pulsa Comprobar disponibilidad."

        PushRemovalResult.CONFIRMED ->
            "Avisos desactivados en este teléfono. El restaurante confirmó " +
                "la retirada del dispositivo."
    }
    return PushState(
        available = available,
        enabled = false,
        busy = false,
        status = status
    )
}
