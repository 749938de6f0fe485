/*
 * Builds two demo drivers and six orders covering the ASSIGNED, ACKNOWLEDGED, ON_ROUTE and
 * DELIVERED statuses. Times are derived from the caller's now, so each call yields the same layout
 * relative to the clock. deliveries lists each order's distinct values. order fills in shared
 * fictitious contact, item and currency data. earlier turns minute offsets into timestamps clamped
 * at zero.
 */
package com.bravatro.delivery.core

/**
 * Fixed sample drivers and orders. Every delivery is flagged isTest and starts at version 1.
 */
object DemoData {
    /**
     * These ids match the driverId values used by the orders below, so requireDriver passes for
     * the driver each order names.
     */
    val drivers = listOf(
        Driver("demo-own", "Álex Demo", DriverType.OWN),
        Driver("demo-external", "Sam Demo", DriverType.EXTERNAL),
    )

    fun deliveries(now: Long): List<Delivery> {
        // This rejects bad input up front; otherwise earlier would silently clamp every derived
        // time to 0.
        require(now >= 0) { "Demo timestamps must be nonnegative." }
        // demo-delivery-101 gets a PIN destination whose confirmedAt is raised to at least 1,
        // because DeliveryDestination requires a positive value even when now is 0.
        // demo-delivery-102 is ACKNOWLEDGED with kitchenReady false, so transition refuses PICK_UP
        // with KITCHEN_NOT_READY. Orders with amount 0 are the ones validateCashDeclaration treats
        // as having nothing due.
        return listOf(
            order(
                now,
                "demo-delivery-101",
                "BND-1041",
                "demo-own",
                "Cliente de prueba A",
                11,
                129_500,
                DeliveryStatus.ASSIGNED,
                notes = "Punto ficticio de demostración en el mapa. No corresponde a un cliente real.",
            ).copy(
                destination = DeliveryDestination(
                    latitude = 19.6200,
                    longitude = -70.2800,
                    accuracyMeters = null,
                    source = DestinationSource.PIN,
                    capturedAt = null,
                    confirmedAt = now.coerceAtLeast(1),
                ),
            ),
            order(
                now,
                "demo-delivery-102",
                "BND-1042",
                "demo-own",
                "Cliente de prueba B",
                12,
                0,
                DeliveryStatus.ACKNOWLEDGED,
                kitchenReady = false,
                minutesAgo = 8,
                notes = "Pedido de prueba prepagado. Esperando confirmación de cocina.",
            ),
            order(
                now,
                "demo-delivery-103",
                "BND-1043",
                "demo-own",
                "Cliente de prueba C",
                13,
                89_500,
                DeliveryStatus.ON_ROUTE,
                minutesAgo = 25,
            ),
            order(
                now,
                "demo-delivery-100",
                "BND-1040",
                "demo-own",
                "Cliente de prueba D",
                14,
                0,
                DeliveryStatus.DELIVERED,
                minutesAgo = 90,
                notes = "Entrega histórica ficticia. No acredita una liquidación real.",
            ),
            order(
                now,
                "demo-delivery-104",
                "BND-1044",
                "demo-external",
                "Cliente de prueba E",
                15,
                75_500,
                DeliveryStatus.ASSIGNED,
                minutesAgo = 5,
            ),
            order(
                now,
                "demo-delivery-099",
                "BND-1039",
                "demo-external",
                "Cliente de prueba F",
                16,
                0,
                DeliveryStatus.ON_ROUTE,
                minutesAgo = 120,
                notes = "Pedido ficticio prepagado en camino. No debe volver a cobrarse.",
            ),
        )
    }

    /**
     * addressNumber feeds the phone suffix (padded to two digits, so 5 becomes 05), the address
     * and the reference, giving each order distinct contact data. amountDueMinor is in minor
     * units, so 129_500 means 1295.00 DOP.
     */
    private fun order(
        now: Long,
        id: String,
        code: String,
        driverId: String,
        customer: String,
        addressNumber: Int,
        amountDueMinor: Long,
        status: DeliveryStatus,
        kitchenReady: Boolean = true,
        minutesAgo: Long = 12,
        notes: String = "Datos ficticios para probar el recorrido.",
    ): Delivery = Delivery(
        id = id,
        code = code,
        driverId = driverId,
        customerName = customer,
        phone = "+180955501${addressNumber.toString().padStart(2, '0')}",
        address = "Calle de Ejemplo $addressNumber, Ciudad de Prueba",
        reference = "Puerta de demostración $addressNumber. Dirección ficticia.",
        items = listOf("1 × Hamburguesa de prueba", "1 × Bebida de prueba"),
        notes = notes,
        amountDueMinor = amountDueMinor,
        currency = "DOP",
        status = status,
        version = 1,
        kitchenReady = kitchenReady,
        assignedAt = earlier(now, minutesAgo),
        updatedAt = earlier(now, (minutesAgo - 2).coerceAtLeast(0)),
        isTest = true,
    )

    /**
     * Example: with now 1_000_000 and 12 minutes, the result is 280_000; negative results clamp to
     * 0. updatedAt uses two fewer minutes, so it never falls before assignedAt.
     */
    private fun earlier(now: Long, minutes: Long): Long = (now - minutes * 60_000L).coerceAtLeast(0)
}
