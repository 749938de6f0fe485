package com.bravatro.delivery

import kotlinx.coroutines.flow.first
import org.junit.Assert.assertFalse
import org.junit.Test

class DemoAppTest : AppTest() {
    private fun exploreAs(name: String) {
        start()
        click("Explorar con datos de demostración")
        click(name)
    }

    @Test
    fun deliveryGoesFromAssignmentToCompleteWithItsCash() {
        exploreAs("Álex Demo")
        awaitText("BND-1041")
        click("Confirmar asignación")
        click("Recoger pedido")
        click("Iniciar ruta")
        click("Finalizar entrega")
        click("Confirmar entrega")
        awaitText("Declara el efectivo recibido")
        type("Efectivo recibido", "12,345")
        click("Confirmar entrega")
        awaitText("Escribe un importe positivo")
        type("Efectivo recibido", "1295")
        click("Confirmar entrega")
        click("Historial")
        awaitText("BND-1041")
        click("Mi caja")
        awaitText("DOP 1,295.00")
    }

    @Test
    fun incidentAccountSwitchAndReset() {
        exploreAs("Álex Demo")
        click("Reportar incidencia")
        type("Incidencia", "ok")
        click("Guardar incidencia")
        awaitText("Escribe una incidencia de entre 3 y 500 caracteres.")
        click("Reportar incidencia")
        type("Incidencia", "Cliente ausente")
        click("Guardar incidencia")
        await("incident saved") { app.repository.let { repository -> kotlinx.coroutines.runBlocking { repository.state.first() }.incidents.size == 1 } }
        click("Cuenta")
        click("Sam Demo")
        awaitText("Motorista externo")
        click("Mis entregas")
        awaitText("BND-1044")
        click("Cuenta")
        click("Reiniciar demostración")
        click("Reiniciar datos de prueba")
        awaitText("Perfiles ficticios para probar la experiencia.")
        assertFalse(texts().contains("BND-1044"))
    }
}
