package com.bravatro.delivery

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.room.Room
import com.bravatro.delivery.data.DemoDatabase
import com.bravatro.delivery.data.DemoRow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DemoAppTest : AppTest() {
    /**
     * start() has to run first, because it builds the activity that every click reads. Each click
     * waits until its target is shown and enabled.
     */
    private fun exploreAs(name: String) {
        start()
        click("Explorar con datos de demostración")
        click(name)
    }

    @Test
    fun deliveryGoesFromAssignmentToCompleteWithItsCash() {
        exploreAs("Álex Demo")
        awaitText("BND-1041")
        // BND-1042 and BND-1043 show the next steps' buttons too; BND-1041's come first once its step is shown.
        click("Confirmar asignación")
        awaitGone("Confirmar asignación")
        click("Recoger pedido")
        click("Iniciar ruta")
        awaitGone("Iniciar ruta")
        click("Finalizar entrega")
        click("Confirmar entrega")
        awaitText("Declara el efectivo recibido")
        // "12,345" is typed first and is expected to be refused, since the next step waits for the
        // positive-amount error. The accepted 1295 later appears in Mi caja as "DOP 1,295.00".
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
    fun completionSavedOfflineReturnsToDeliveriesAndIsSentOnceOnline() {
        exploreAs("Álex Demo")
        click("Cuenta")
        toggle() // Conexión simulada
        click("Mis entregas")
        click("Finalizar entrega")
        type("Efectivo recibido", "895")
        // With the simulated connection off, the completion is held locally rather than confirmed,
        // as the awaited message says.
        click("Confirmar entrega")
        awaitText("Acción guardada, pendiente de confirmar.")
        click("Cuenta")
        // Turning the connection back on must send the held completion, because BND-1043 then has
        // to show up in the history.
        toggle()
        click("Historial")
        awaitText("BND-1043")
    }

    /** A pixel of the window's background, left of the screen's content. */
    private fun background(): Int = activity.window.decorView.let { view ->
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(2, view.height / 2)
    }

    @Test
    fun appearanceChosenInAccountIsDrawnAtOnceAndAtTheNextStart() {
        // The hex literals are larger than Int.MAX_VALUE, so they are Longs. toInt() keeps their
        // low 32 bits, which gives the signed ARGB Int that getPixel returns.
        val light = 0xFFFCF9F3.toInt()
        val dark = 0xFF171916.toInt()
        exploreAs("Álex Demo")
        click("Cuenta")
        await("light background") { background() == light }
        click("Oscuro")
        await("dark background") { background() == dark }
        // start() builds a new activity in the same process, because endProcess runs only after
        // the test. The dark setting therefore has to come from what the app stored.
        start()
        await("dark background at the next start") { background() == dark }
        click("Cuenta")
        click("Según el sistema")
        await("the system's light background") { background() == light }
        // The "+night" qualifier puts the system in night mode, so the system-following choice
        // must now draw dark.
        RuntimeEnvironment.setQualifiers("+night")
        start()
        await("the system's night background") { background() == dark }
    }

    @Test
    fun incidentAccountSwitchAndReset() {
        exploreAs("Álex Demo")
        click("Reportar incidencia")
        // "ok" is two characters, which is under the three-character minimum the error text gives,
        // so nothing is saved.
        type("Incidencia", "ok")
        click("Guardar incidencia")
        awaitText("Escribe una incidencia de entre 3 y 500 caracteres.")
        click("Reportar incidencia")
        type("Incidencia", "Cliente ausente")
        click("Guardar incidencia")
        // The count is read straight from the repository's current state, because the screen shows
        // no count of incidents.
        await("incident saved") { app.repository.let { repository -> runBlocking { repository.state.first() }.incidents.size == 1 } }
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

    @Test
    fun unreadableDemoDataIsKeptForReviewUntilReset() {
        app.modeStore.setDemo(true)
        // The test writes a row with the app's database class and file name before the app starts.
        // The database is closed so that the app opens the file itself.
        val database = Room.databaseBuilder(app, DemoDatabase::class.java, "bandi-demo.db").build()
        runBlocking { database.demoDao().write(DemoRow(payload = "{\"schema\":2}")) }
        database.close()
        start()
        awaitText("Los datos locales necesitan revisión")
        click("Reiniciar datos de prueba")
        // The same label is clicked twice. The second click lands on the confirmation, because
        // nodes() lists the topmost window first.
        click("Reiniciar datos de prueba")
        awaitText("Álex Demo")
    }
}
