package com.bravatro.delivery.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkManager
import com.bravatro.delivery.BandiApplication
import com.bravatro.delivery.stubs.keystore.SoftwareAndroidKeyStore
import com.bravatro.delivery.stubs.server.DeliveryServer
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = BandiApplication::class)
class PushNotificationsTest {
    companion object {
        // RemoteDeliveryRepository.create() is a process-wide singleton: one server, set before the app builds it.
        private lateinit var server: DeliveryServer

        @BeforeClass @JvmStatic fun startServer() {
            server = DeliveryServer.start()
            System.setProperty("bandi.delivery.baseUrl", server.baseUrl)
            SoftwareAndroidKeyStore.register()
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.close()
            System.clearProperty("bandi.delivery.baseUrl")
        }
    }

    private val app = RuntimeEnvironment.getApplication() as BandiApplication
    private val push = app.pushNotifications
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val shownNotifications get() = shadowOf(notifications).allNotifications

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun deliver(eventId: String) = Robolectric.setupService(OrderMessagingService::class.java).onMessageReceived(
        RemoteMessage(mapOf("eventId" to eventId, "kind" to "ASSIGNED", "assignmentId" to "del-1001", "orderCode" to "B-1001")),
    )

    private fun awaitWork(name: String) = await("work $name") {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().let { infos -> infos.isNotEmpty() && infos.all { it.state.isFinished } }
    }

    @Test
    fun ordersArePushedWhileEnabledAndTheDeviceRemovalIsRetried() {
        // WorkManager runs the CONNECTED work only on a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { app.remoteRepository.initialize(); app.remoteRepository.login("ana", "moto-ana-2024") }
        await("configuration") { push.state.value.available }

        push.enable()
        await("registration") { push.state.value.enabled }
        assertEquals("drv-ana", server.pushDevices().single().driverId)

        deliver("evt-1")
        await("notification") { shownNotifications.size == 1 }
        val shown = shownNotifications.single()
        assertEquals("Nuevo pedido asignado", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pedido B-1001. Abre Mis entregas para comprobarlo.", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(OrderNotifications.OPEN_ORDERS, shadowOf(shown.contentIntent).savedIntent.action)

        // In demo mode, even with consent kept, nothing is checked, registered or queued.
        app.modeStore.setDemo(true)
        push.refresh()
        deliver("evt-demo")
        assertFalse(push.state.value.busy)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("order-event-evt-demo").get().isEmpty())
        app.modeStore.setDemo(false)

        // The driver dismisses it; the same event delivered again shows nothing.
        notifications.cancelAll()
        awaitWork("order-event-evt-1")
        deliver("evt-1")
        awaitWork("order-event-evt-1")
        assertTrue(shownNotifications.isEmpty())

        // Disabled while offline: the removal stays pending until a later check confirms it.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        push.disable()
        await("pending removal") { push.state.value.status.contains("Falta confirmar") }
        assertEquals(1, server.pushDevices().size)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        push.refresh()
        await("confirmed removal") { push.state.value.status.contains("confirmó") }
        assertTrue(server.pushDevices().isEmpty())
    }
}
