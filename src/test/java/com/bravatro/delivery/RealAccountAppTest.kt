/*
 * Signs in through the real-account form, first with a wrong password to get the error text, then
 * with the right one. It confirms an assignment and waits until the server shows del-1001 as
 * ACKNOWLEDGED, then signs out and checks that the remote repository's state is no longer
 * authenticated.
 */
package com.bravatro.delivery

import com.bravatro.delivery.core.DeliveryStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class RealAccountAppTest : AppTest() {
    private fun signIn(password: String) {
        type("Usuario", "ana")
        type("Contraseña", password)
        click("Entrar con una cuenta real")
    }

    @Test
    fun signInWorksTheDeliveriesOnTheServerAndSignsOut() {
        start()
        signIn("wrong-password")
        awaitText("Usuario o contraseña incorrectos.")
        signIn("moto-ana-2024")
        awaitText("B-1002")
        click("Confirmar asignación")
        await("acknowledged on the server") { server.delivery("del-1001").status == DeliveryStatus.ACKNOWLEDGED }
        click("Cuenta")
        click("Cerrar sesión")
        awaitText("Entrar con una cuenta real")
        assertEquals(false, app.remoteRepository.state.value.authenticated)
    }
}
