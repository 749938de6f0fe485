/*
 * Runs the whole app under Robolectric to check push notices for order assignments. A driver signs
 * in with a real account and turns notices on by answering the notification permission request by
 * hand. Push payloads then go to OrderMessagingService, and the test checks four things: the
 * posted notification, where a tap on it leads, that a repeated event ID shows nothing, and that
 * the server's push device list follows the toggle. `signInAndEnableNotices` must run before
 * `deliver`, because the driver's device is registered only once notices are on.
 */
package com.bravatro.delivery

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import com.bravatro.delivery.notifications.OrderMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushAppTest : AppTest() {
    /**
     * A getter rather than a stored value, so every read fetches the service again; `notices`
     * reads the shadow's list of posted notifications, so it reflects `cancelAll()`.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notices get() = shadowOf(manager).allNotifications

    /**
     * Blocks on the WorkManager future for the unique work with this name; an empty list means
     * nothing was ever enqueued under it.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /**
     * Finishes only when "Desactivar avisos" is shown, which is the sign that notices are on.
     */
    private fun signInAndEnableNotices(user: String, password: String) {
        start()
        type("Usuario", user)
        type("Contraseña", password)
        click("Entrar con una cuenta real")
        click("Cuenta")
        click("Activar avisos de pedidos")
        // Android asks for the permission and the driver allows it.
        val request = shadowOf(activity).lastRequestedPermission
        // `single()` also fails if turning notices on asked for no permission or for more than
        // one.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The shadow grants the permission before the result callback runs, so a permission check
        // made inside the callback sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Answers with the same request code and permission array the activity asked with, as the
        // platform would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitText("Desactivar avisos")
    }

    /** The push service hands the message to the app's messaging service (and any registration before it). */
    private fun deliver(eventId: String, assignmentId: String, orderCode: String) {
        FirebaseMessagingService.deliver(app, RemoteMessage(mapOf("eventId" to eventId, "kind" to "ASSIGNED", "assignmentId" to assignmentId, "orderCode" to orderCode)))
        // Reads queued service starts until `nextStartedService` returns null, and runs each one
        // in a freshly built OrderMessagingService.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            Robolectric.buildService(OrderMessagingService::class.java, it).create().startCommand(0, 1)
        }
    }

    @Test
    fun anAssignedOrderIsNoticedOnceAndItsTapOpensMyDeliveries() {
        signInAndEnableNotices("ana", "moto-ana-2024")
        assertTrue(server.pushDevices().any { it.driverId == "drv-ana" })

        deliver("evt-1", "del-1002", "B-1002")
        // Waits because the notice is posted after `deliver` returns, not during it.
        await("the notification") { notices.isNotEmpty() }
        // `single()` proves the first delivery of evt-1 posted exactly one notice.
        val notice = notices.single()
        assertEquals("Nuevo pedido asignado", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pedido B-1002. Abre Mis entregas para comprobarlo.", notice.extras.getString(Notification.EXTRA_TEXT))

        // Tapped from the Cuenta tab, then from a delivery's navigation screen: the activity on top gets (a copy of) the intent.
        fun tap() {
            // Sending the content intent only records the activity start, and the component check
            // shows the tap targets MainActivity.
            notice.contentIntent.send()
            val open = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, open.component?.className)
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(open))
            awaitText("Actualizar mis entregas")
        }
        tap()
        // After the first tap the notices toggle from the Cuenta tab is no longer on screen, so
        // the tap moved the driver to the deliveries list.
        assertFalse(texts().any { it.contains("Desactivar avisos") })
        click("Ver punto")
        awaitGone("Actualizar mis entregas") // the navigation screen is open
        tap()

        // Dismissed; the same event delivered again is run and shows nothing.
        val first = work("order-event-evt-1").single().id
        manager.cancelAll()
        deliver("evt-1", "del-1002", "B-1002")
        // Waits until a new run (different ID) under the same name has finished; only then does
        // the empty notice list show that the repeat was handled and posted nothing.
        await("the repeated event") { work("order-event-evt-1").let { it.single().id != first && it.single().state.isFinished } }
        assertTrue(notices.isEmpty())

        click("Cuenta")
        click("Desactivar avisos")
        awaitText("El restaurante confirmó")
        // Turning notices off must remove the driver's push device from the server.
        assertTrue(server.pushDevices().none { it.driverId == "drv-ana" })
    }

    @Test
    fun inDemoModeNothingIsRegisteredOrNoticed() {
        signInAndEnableNotices("luis", "moto-luis-2024")
        click("Cambiar a demostración")
        awaitText("Álex Demo")
        // The message, and the registration Firebase made when the notices were enabled, reach the app in demo mode.
        deliver("evt-demo", "del-2001", "B-2001")
        // The work names are "order-event-" plus the event ID and "order-token-" plus the driver
        // ID; in demo mode neither kind of work is ever enqueued.
        assertTrue(work("order-event-evt-demo").isEmpty() && work("order-token-drv-luis").isEmpty())
    }
}
