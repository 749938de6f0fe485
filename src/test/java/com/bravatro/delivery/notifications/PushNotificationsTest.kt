/*
 * Signs in as driver "ana" against the test server and turns delivery notices on, then turns them
 * off while the network is lost. The phone shows the removal as unconfirmed and the server still
 * holds one push device. Once the network returns and the deliveries are refreshed, the account
 * screen reports confirmation and the server's device list is empty.
 */
package com.bravatro.delivery.notifications

import android.Manifest
import android.net.ConnectivityManager
import com.bravatro.delivery.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushNotificationsTest : AppTest() {
    @Test
    fun aRemovalTheServerDidNotConfirmIsRetriedOnTheNextCheck() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        type("Usuario", "ana")
        type("Contraseña", "moto-ana-2024")
        click("Entrar con una cuenta real")
        click("Cuenta")
        click("Activar avisos de pedidos")
        awaitText("Desactivar avisos")

        // Disabled while offline: the phone stops at once, the server still holds the device.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // The shadow fires onLost on every registered network callback, so the app sees the
        // connection drop while the test keeps the same network object for restoring it.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        click("Desactivar avisos")
        awaitText("Falta confirmar la retirada")
        assertEquals(1, server.pushDevices().size)

        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        click("Mis entregas")
        click("Actualizar mis entregas")
        click("Cuenta")
        awaitText("El restaurante confirmó")
        assertTrue(server.pushDevices().isEmpty())
    }
}
