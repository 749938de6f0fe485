/*
 * Checks DemoRepository against its SQLite database inside the Robolectric application. The tests
 * cover the action chain with cash, queueing while offline, reopening a database stamped with a
 * version, and the rules for drivers, incidents and reset. JUnit builds a new instance for each
 * test, so each test gets a fresh repository, which `@After` closes. State is read as the first
 * value of the `state` flow, and `signIn` must run before any action.
 */
package com.bravatro.delivery.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DemoRepositoryTest {
    private val repository = DemoRepository.create(RuntimeEnvironment.getApplication())

    @After fun close() = repository.close()

    /**
     * Blocks until `state` yields one value and returns it as the current snapshot.
     */
    private fun snapshot() = runBlocking { repository.state.first() }
    private fun delivery(id: String) = snapshot().deliveries.first { it.id == id }
    private fun code(block: suspend () -> Unit) =
        assertThrows(DomainException::class.java) { runBlocking { block() } }.code

    /**
     * `initialize()` runs before `selectDriver`, which is the order the repository needs before it
     * accepts any action.
     */
    private fun signIn(driverId: String = "demo-own") = runBlocking {
        repository.initialize()
        repository.selectDriver(driverId)
    }

    @Test
    fun deliveryGoesFromAcknowledgeToCompleteWithItsCash() = runBlocking {
        signIn()
        val id = "demo-delivery-101"
        repository.performAction(id, DeliveryAction.ACKNOWLEDGE, null)
        repository.performAction(id, DeliveryAction.PICK_UP, null)
        repository.performAction(id, DeliveryAction.START_ROUTE, null)
        // A blank amount is refused as missing (CASH_REQUIRED), while "12,345" is refused as
        // malformed because it has three decimals.
        assertEquals("CASH_REQUIRED", code { repository.performAction(id, DeliveryAction.COMPLETE, " ") })
        assertEquals("INVALID_AMOUNT", code { repository.performAction(id, DeliveryAction.COMPLETE, "12,345") })
        // "1295" is read as 129_500 minor units, which equals the amount due, so the recorded
        // movement holds 129_500 for both the amount and the expected amount.
        repository.performAction(id, DeliveryAction.COMPLETE, "1295")
        assertEquals(DeliveryStatus.DELIVERED, delivery(id).status)
        val movement = snapshot().cashMovements.single()
        assertEquals(129_500L to 129_500L, movement.amountMinor to movement.expectedMinor)
        // Completing from DELIVERED is refused as an invalid transition, so no second cash
        // movement is recorded.
        assertEquals("INVALID_TRANSITION", code { repository.performAction(id, DeliveryAction.COMPLETE, "1") })
    }

    @Test
    fun offlineActionsQueueAndSyncWhenBackOnline() = runBlocking {
        signIn()
        // Switches the demo connection off. While offline, acknowledging is refused outright, but
        // completing is queued and the delivery stays ON_ROUTE until the connection is switched
        // back on.
        repository.toggleConnection()
        assertEquals("OFFLINE_ACK", code { repository.performAction("demo-delivery-101", DeliveryAction.ACKNOWLEDGE, null) })
        repository.performAction("demo-delivery-103", DeliveryAction.COMPLETE, "895")
        assertEquals(DeliveryStatus.ON_ROUTE, delivery("demo-delivery-103").status)
        assertEquals(1, snapshot().pendingOperations.size)
        // Turning the connection back on replays the queued completion, which moves the delivery
        // to DELIVERED and empties the queue.
        repository.toggleConnection()
        assertEquals(DeliveryStatus.DELIVERED, delivery("demo-delivery-103").status)
        assertTrue(snapshot().pendingOperations.isEmpty())
    }

    @Test
    fun databaseStampedWithTheDeclaredVersionOpensWithItsState() = runBlocking {
        signIn()
        repository.close()
        val application = RuntimeEnvironment.getApplication()
        val path = application.getDatabasePath("bandi-demo.db").path
        // Writes version 3 into the closed database file directly; the new repository must open
        // that file and keep the signed-in driver.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 3 }
        val reopened = DemoRepository.create(application)
        try {
            assertEquals("demo-own", reopened.state.first().currentDriverId)
        } finally {
            reopened.close()
        }
    }

    @Test
    fun driversIncidentsAndResetFollowTheirRules() = runBlocking {
        signIn()
        // An unknown driver ID is refused, and a note that is only "ok" once trimmed is refused as
        // INVALID_NOTE.
        assertEquals("UNKNOWN_DRIVER", code { repository.selectDriver("nobody") })
        assertEquals("INVALID_NOTE", code { repository.reportIncident("demo-delivery-101", "  ok  ") })
        // demo-delivery-104 does not belong to demo-own, so reporting on it is refused.
        assertEquals("NOT_ASSIGNED", code { repository.reportIncident("demo-delivery-104", "Cliente ausente") })
        repository.reportIncident("demo-delivery-101", "  Cliente ausente ")
        // The stored note is trimmed of its surrounding spaces.
        assertEquals("Cliente ausente", snapshot().incidents.single().note)
        repository.selectDriver("demo-external")
        assertEquals("demo-external", snapshot().currentDriverId)
        // Reset clears both the selected driver and the recorded incidents.
        repository.resetDemo()
        assertNull(snapshot().currentDriverId)
        assertTrue(snapshot().incidents.isEmpty())
    }
}
