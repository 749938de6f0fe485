/*
 * Checks the pure delivery rules under Robolectric with a plain Application. These are the status
 * and version transitions, the driver ownership check, and the parsing and validation of cash
 * amounts. Each refusal is checked by the code carried on its DomainException.
 */
package com.bravatro.delivery.core

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeliveryRulesTest {
    /**
     * The first ASSIGNED delivery in the demo data built for time 1_000_000.
     */
    private val assigned = DemoData.deliveries(1_000_000L).first { it.status == DeliveryStatus.ASSIGNED }

    /**
     * Returns the code of the thrown DomainException; `assertThrows` fails the test if nothing is
     * thrown or another type is.
     */
    private fun code(block: () -> Unit) = assertThrows(DomainException::class.java) { block() }.code

    @Test
    fun deliveryMovesForwardOneStatusAndVersionAtATime() {
        var delivery = assigned
        // Applies every DeliveryAction in declaration order, each time passing the current
        // version. The assertions require the chain to end DELIVERED, with the version four higher
        // and `updatedAt` set to 2_000.
        for (action in DeliveryAction.values()) delivery = transition(delivery, action, delivery.version, 2_000L)
        assertEquals(DeliveryStatus.DELIVERED, delivery.status)
        assertEquals(assigned.version + 4, delivery.version)
        assertEquals(2_000L, delivery.updatedAt)
    }

    @Test
    fun transitionRefusesStaleVersionWrongActionAndUnreadyKitchen() {
        // The four refusals are: an expected version one above the real one, pick-up straight from
        // ASSIGNED, pick-up while the kitchen is not ready, and a driver who does not hold the
        // delivery.
        assertEquals("VERSION_CONFLICT", code { transition(assigned, DeliveryAction.ACKNOWLEDGE, assigned.version + 1, 1L) })
        assertEquals("INVALID_TRANSITION", code { transition(assigned, DeliveryAction.PICK_UP, assigned.version, 1L) })
        val acknowledged = assigned.copy(status = DeliveryStatus.ACKNOWLEDGED, kitchenReady = false)
        assertEquals("KITCHEN_NOT_READY", code { transition(acknowledged, DeliveryAction.PICK_UP, acknowledged.version, 1L) })
        assertEquals("NOT_ASSIGNED", code { requireDriver(assigned, "demo-external") })
    }

    @Test
    fun cashAmountsParseInMinorUnitsAndRejectBadInput() {
        // A comma works as the decimal separator and a single decimal digit is scaled, so "12,5"
        // becomes 1250 minor units. Surrounding spaces are trimmed, so " 1295.00 " becomes
        // 129_500.
        assertEquals(1250L, parseAmountMinor("12,5"))
        assertEquals(129_500L, parseAmountMinor(" 1295.00 "))
        // Refused inputs are empty, negative, missing the integer part, ending in a separator,
        // using a grouping separator, and carrying three decimals.
        for (bad in listOf("", "-1", ".5", "12.", "1,295.00", "1.234")) assertEquals("INVALID_AMOUNT", code { parseAmountMinor(bad) })
        // Twenty nines are well-formed but too large, so they get their own code instead of
        // INVALID_AMOUNT.
        assertEquals("AMOUNT_OUT_OF_RANGE", code { parseAmountMinor("99999999999999999999") })
        // An `amountDueMinor` of 0 marks the delivery as prepaid, so declaring 100 in cash is
        // refused.
        assertEquals("PREPAID_DELIVERY", code { validateCashDeclaration(assigned.copy(amountDueMinor = 0), 100) })
    }
}
