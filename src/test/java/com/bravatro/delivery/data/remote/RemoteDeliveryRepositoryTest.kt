/*
 * Checks RemoteDeliveryRepository against a DeliveryServer started in the same process. It covers
 * login restored after a restart, versioned actions and conflicts, arrival, incidents and cash,
 * the offline queue, GPS tracking with the route starting from the last fix, and push settings and
 * registration. Each call to `repository()` builds and initializes a new instance over the same
 * snapshot file and token store, so a later call sees what earlier ones persisted. The `network`
 * field is read through a lambda, so tests can switch between offline and online mid-test.
 */
package com.bravatro.delivery.data.remote

import android.app.Application
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.location.LiveLocationState
import com.bravatro.delivery.network.InternetConnectionStatus
import com.bravatro.delivery.stubs.keystore.SoftwareAndroidKeyStore
import com.bravatro.delivery.stubs.server.DeliveryServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteDeliveryRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = DeliveryServer.start()
    private var network = InternetConnectionStatus.ONLINE

    init {
        // Runs once per test instance, before any repository builds its KeystoreRemoteTokenStore.
        SoftwareAndroidKeyStore.register()
    }

    @After fun stop() = server.close()

    // Built from the same parts as create(context); a second call is the app after a restart.
    private fun repository() = RemoteDeliveryRepository(
        CanonicalDeliveryTransport(server.baseUrl),
        AtomicRemoteSnapshot(File(context.noBackupFilesDir, "delivery-remote-v1.json")),
        KeystoreRemoteTokenStore(context),
        applicationPackage = context.packageName,
        internetStatus = { network },
    ).also { runBlocking { it.initialize() } }

    /**
     * Signs in as "ana" with the accepted password on a freshly built repository.
     */
    private fun signedIn() = repository().also { runBlocking { it.login("ana", "moto-ana-2024") } }

    private fun code(block: suspend () -> Unit) =
        assertThrows(DomainException::class.java) { runBlocking { block() } }.code

    private fun RemoteDeliveryRepository.delivery(id: String) = state.value.deliveries.first { it.id == id }

    @Test
    fun loginIsRestoredAfterRestartUntilLogout() = runBlocking {
        val first = repository()
        // A wrong password is refused, and the state stays unauthenticated.
        assertEquals("INVALID_CREDENTIALS", code { first.login("ana", "wrong-password") })
        assertFalse(first.state.value.authenticated)
        // Surrounding spaces in the user name are accepted. The driver becomes drv-ana, and three
        // deliveries load in server order.
        first.login(" ana ", "moto-ana-2024")
        assertEquals("drv-ana", first.state.value.driver?.id)
        assertEquals(listOf("del-1001", "del-1002", "del-1003"), first.state.value.deliveries.map { it.id })

        // A second instance restores the session and deliveries without logging in; after logout,
        // a third instance finds no session.
        val restarted = repository()
        assertTrue(restarted.state.value.authenticated)
        assertEquals(3, restarted.state.value.deliveries.size)
        restarted.logout()
        assertFalse(restarted.state.value.authenticated)
        assertTrue(restarted.state.value.deliveries.isEmpty())
        assertFalse(repository().state.value.authenticated)
    }

    @Test
    fun actionIsAcceptedAndAStaleVersionConflicts() = runBlocking {
        val repository = signedIn()
        repository.performAction("del-1002", DeliveryAction.ACKNOWLEDGE, null)
        assertEquals(DeliveryStatus.ACKNOWLEDGED, server.delivery("del-1002").status)
        // After a successful action, the local copy holds the server's new version (2) and nothing
        // stays queued.
        assertEquals(2, repository.delivery("del-1002").version)
        assertTrue(repository.state.value.pendingOperations.isEmpty())

        // The kitchen changes del-1001 after the app loaded it.
        server.markKitchenReady("del-1001")
        // The stale version is refused. The operation stays in the queue marked FAILED, and the
        // server status is left ASSIGNED.
        assertEquals("VERSION_CONFLICT", code { repository.performAction("del-1001", DeliveryAction.ACKNOWLEDGE, null) })
        assertEquals(OperationStatus.FAILED, repository.state.value.pendingOperations.single().status)
        assertEquals(DeliveryStatus.ASSIGNED, server.delivery("del-1001").status)
    }

    @Test
    fun arrivalIncidentAndCashReachTheServer() = runBlocking {
        val repository = signedIn()
        // Arriving with version 3 conflicts and version 4 is accepted. The returned arrival time
        // is the one `navigation` reports when no route is calculated.
        assertEquals("VERSION_CONFLICT", code { repository.arrive("del-1003", 3) })
        val arrivedAt = repository.arrive("del-1003", 4)
        assertEquals(arrivedAt, repository.navigation("del-1003", 4, calculate = false).arrivedAt)

        // " ab " is refused as a note, and the accepted note is stored trimmed.
        assertEquals("INVALID_NOTE", code { repository.reportIncident("del-1003", " ab ") })
        repository.reportIncident("del-1003", "  Cliente no responde  ")
        assertEquals("Cliente no responde", repository.state.value.incidents.single().note)

        assertEquals("CASH_REQUIRED", code { repository.performAction("del-1003", DeliveryAction.COMPLETE, " ") })
        // "450,00" uses a decimal comma and becomes 45_000 minor units.
        repository.performAction("del-1003", DeliveryAction.COMPLETE, "450,00")
        assertEquals(DeliveryStatus.DELIVERED, server.delivery("del-1003").status)
        assertEquals(45_000L, repository.state.value.cashMovements.single().amountMinor)
    }

    @Test
    fun offlineQueueIsSyncedWhenBackOnline() = runBlocking {
        val repository = signedIn()
        network = InternetConnectionStatus.OFFLINE
        // While offline, both calls throw NETWORK_UNAVAILABLE, yet each is kept: one action with
        // status PENDING and one pending incident.
        assertEquals("NETWORK_UNAVAILABLE", code { repository.performAction("del-1002", DeliveryAction.ACKNOWLEDGE, null) })
        assertEquals("NETWORK_UNAVAILABLE", code { repository.reportIncident("del-1003", "Dirección incompleta") })
        assertEquals(OperationStatus.PENDING, repository.state.value.pendingOperations.single().status)
        assertEquals(1, repository.state.value.pendingIncidents.size)

        network = InternetConnectionStatus.ONLINE
        // Once back online, `syncPending` replays both, so the server shows the acknowledgement
        // and the incident moves from pending to recorded.
        repository.syncPending()
        assertEquals(DeliveryStatus.ACKNOWLEDGED, server.delivery("del-1002").status)
        assertTrue(repository.state.value.pendingOperations.isEmpty())
        assertTrue(repository.state.value.pendingIncidents.isEmpty())
        assertEquals("Dirección incompleta", repository.state.value.incidents.single().note)
    }

    @Test
    fun gpsShiftSendsItsLocationsAndTheRouteStartsThere() = runBlocking {
        val repository = signedIn()
        // The tracking shift must start before `publishLocation`. The server records the fix as
        // "accepted", and only then is `confirmedGpsAt` set.
        assertTrue(repository.startTrackingShift("drv-ana"))
        val fix = LiveLocationState(true, "drv-ana", 18.4700, -69.8900, 6f, System.currentTimeMillis())
        repository.publishLocation("drv-ana", fix)
        assertEquals("accepted", server.receivedLocations().single().disposition)
        assertNotNull(repository.state.value.confirmedGpsAt)

        // With `calculate = true`, the route's first point is the published fix at latitude 18.47,
        // and its last point is at longitude -69.8830.
        val route = repository.navigation("del-1003", 4, calculate = true).route!!
        assertEquals(18.4700, route.geometry.first().latitude, 1e-9)
        assertEquals(-69.8830, route.geometry.last().longitude, 1e-9)

        // Ending the shift sets `endedAt` on the server's single tracking session.
        repository.endTrackingShift("drv-ana")
        assertNotNull(server.trackingSessions().single().endedAt)
    }

    @Test
    fun pushDeviceAndNotificationConfiguration() = runBlocking {
        val repository = signedIn()
        assertEquals("402715830164", repository.notificationConfiguration("drv-ana").gcmSenderId)
        // Asking for the configuration of a driver other than the signed-in one raises
        // PUSH_SCOPE_CHANGED.
        assertEquals("PUSH_SCOPE_CHANGED", code { repository.notificationConfiguration("drv-luis") })
        // Registration returns true and adds one device for drv-ana; unregistering empties the
        // server's list.
        assertTrue(repository.registerPushDevice("drv-ana", "fid_0123456789abcdefgh", "FID"))
        assertEquals("drv-ana", server.pushDevices().single().driverId)
        repository.unregisterPushDevice("drv-ana")
        assertTrue(server.pushDevices().isEmpty())
    }
}
