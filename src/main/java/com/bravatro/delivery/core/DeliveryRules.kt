/*
 * Holds the rules for a delivery's lifecycle: which driver may act on it, the single forward step
 * allowed from each status, and the parsing and checking of cash amounts in minor units.
 * transition asks nextAction for the step, so the order ASSIGNED → ACKNOWLEDGED → PICKED_UP →
 * ON_ROUTE → DELIVERED is defined there. Every rejection is thrown as a DomainException with a
 * code and a Spanish message for the user.
 */
package com.bravatro.delivery.core

/**
 * A blank driverId is rejected even when the delivery's own driverId is blank too, so such a
 * delivery matches no caller.
 */
fun requireDriver(delivery: Delivery, driverId: String) {
    if (driverId.isBlank() || delivery.driverId != driverId) {
        throw DomainException("NOT_ASSIGNED", "Esta entrega no está asignada a esta cuenta.")
    }
}

/**
 * Terminal statuses return null, so transition rejects every action on them.
 */
fun nextAction(delivery: Delivery): DeliveryAction? = when (delivery.status) {
    DeliveryStatus.ASSIGNED -> DeliveryAction.ACKNOWLEDGE
    DeliveryStatus.ACKNOWLEDGED -> DeliveryAction.PICK_UP
    DeliveryStatus.PICKED_UP -> DeliveryAction.START_ROUTE
    DeliveryStatus.ON_ROUTE -> DeliveryAction.COMPLETE
    DeliveryStatus.DELIVERED,
    DeliveryStatus.NOT_DELIVERED,
    DeliveryStatus.CANCELLED,
    -> null
}

fun transition(
    delivery: Delivery,
    action: DeliveryAction,
    expectedVersion: Int,
    now: Long,
): Delivery {
    // The caller must pass the version it last read. This check runs before all others, so a stale
    // client gets VERSION_CONFLICT rather than a state error.
    if (expectedVersion != delivery.version) {
        throw DomainException("VERSION_CONFLICT", "La entrega cambió. Actualiza la información antes de continuar.")
    }
    if (delivery.version < 0 || delivery.amountDueMinor < 0) {
        throw DomainException("INVALID_DELIVERY", "Los datos de la entrega requieren revisión.")
    }
    if (now < 0) {
        throw DomainException("INVALID_TIMESTAMP", "La fecha de la operación no es válida.")
    }
    if (action != nextAction(delivery)) {
        throw DomainException("INVALID_TRANSITION", "Esta acción no corresponde al estado actual de la entrega.")
    }
    if (action == DeliveryAction.PICK_UP && !delivery.kitchenReady) {
        throw DomainException("KITCHEN_NOT_READY", "Cocina todavía no ha marcado el pedido como listo.")
    }
    // Guards the version + 1 below against Int overflow.
    if (delivery.version == Int.MAX_VALUE) {
        throw DomainException("VERSION_EXHAUSTED", "La entrega requiere revisión técnica antes de continuar.")
    }
    val nextStatus = when (action) {
        DeliveryAction.ACKNOWLEDGE -> DeliveryStatus.ACKNOWLEDGED
        DeliveryAction.PICK_UP -> DeliveryStatus.PICKED_UP
        DeliveryAction.START_ROUTE -> DeliveryStatus.ON_ROUTE
        DeliveryAction.COMPLETE -> DeliveryStatus.DELIVERED
    }
    return delivery.copy(status = nextStatus, version = delivery.version + 1, updatedAt = now)
}

fun parseAmountMinor(input: String): Long {
    val normalized = input.trim()
    // Accepts digits with an optional ',' or '.' and one or two decimals, such as '12,5' or
    // '0.05'. Signs, inner spaces and thousands separators fail.
    if (!normalized.matches(Regex("[0-9]+(?:[.,][0-9]{1,2})?"))) {
        throw DomainException(
            "INVALID_AMOUNT",
            "Escribe un importe positivo o cero, con un máximo de dos decimales y sin separador de miles.",
        )
    }
    val parts = normalized.replace(',', '.').split('.')
    // Digit runs beyond the Long range give null and are reported as too large.
    val major = parts[0].toLongOrNull() ?: throw DomainException("AMOUNT_OUT_OF_RANGE", "El importe es demasiado grande.")
    // Pads a one-digit fraction, so '12,5' gives minor 50 and a total of 1250, while '12' gives
    // 1200.
    val minor = parts.getOrNull(1)?.padEnd(2, '0')?.toLong() ?: 0L
    return try {
        Math.addExact(Math.multiplyExact(major, 100L), minor)
    } catch (e: ArithmeticException) {
        throw DomainException("AMOUNT_OUT_OF_RANGE", "El importe es demasiado grande.")
    }
}

fun validateCashDeclaration(delivery: Delivery, receivedMinor: Long) {
    if (delivery.amountDueMinor < 0 || receivedMinor < 0) {
        throw DomainException("INVALID_AMOUNT", "El importe recibido no puede ser negativo.")
    }
    // Only zero-due orders restrict the received amount. For any other order, any nonnegative
    // amount passes, whether above or below what is due.
    if (delivery.amountDueMinor == 0L && receivedMinor != 0L) {
        throw DomainException("PREPAID_DELIVERY", "Este pedido no tiene importe pendiente de cobro.")
    }
}
