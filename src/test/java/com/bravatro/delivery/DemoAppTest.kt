package com.bravatro.delivery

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
}
