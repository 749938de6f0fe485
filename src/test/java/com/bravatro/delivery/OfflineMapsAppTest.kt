package com.bravatro.delivery

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Test
import org.robolectric.shadows.ShadowStatFs

class OfflineMapsAppTest : AppTest() {
    /**
     * Reading inputStream throws on an HTTP error status, so any failed step ends the test there.
     * The response body is parsed as a JSON object.
     */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.readBytes().decodeToString())
    }

    /** Ana's phone sent a fix during her GPS shift and the server calculated her route to B-1001. */
    private fun routeOnServer() {
        val token = post("/auth/login", JSONObject().put("username", "ana").put("password", "moto-ana-2024")).getString("token")
        // The calls are chained. The login token authorises each later call, and the
        // trackingSessionId returned here is what the location post refers to.
        val shift = post("/me/availability/start", JSONObject().put("operationId", "shift-1").put("deviceId", "phone"), token)
        post("/me/location", JSONObject().put("operationId", "fix-1").put("trackingSessionId", shift.getString("trackingSessionId"))
            .put("sequence", 1).put("capturedAt", System.currentTimeMillis()).put("latitude", 18.46).put("longitude", -69.9)
            .put("accuracyMeters", 5.0), token)
        post("/deliveries/del-1001/navigation", JSONObject().put("expectedVersion", 1), token)
    }

    /**
     * Only texts that equal the given text exactly are counted, so each saved map adds one match.
     */
    private fun awaitCount(text: String, count: Int) = await("$count × \"$text\"") { texts().count { it == text } == count }

    @Test
    fun savesAreaAndRouteMapsOnMobileDataOnceAllowedPausesAndDeletes() {
        routeOnServer()
        // The stat values are registered for the app's files directory, so free-space checks made
        // there read these figures.
        ShadowStatFs.registerStats(app.filesDir, 200_000, 100_000, 100_000)
        start()
        type("Usuario", "ana")
        type("Contraseña", "moto-ana-2024")
        click("Entrar con una cuenta real")
        // B-1001's navigation screen loads its route; its maps open centred on its destination.
        click("Ver punto")
        click("Opciones")
        click("Descargar o actualizar mapa")
        awaitText("Todavía no has guardado ninguna zona.")
        // The phone is on mobile data: nothing is saved until the driver allows it.
        click("Descargar zona de 5 km")
        awaitText("Conecta una red Wi-Fi o Ethernet sin límite, o activa el permiso para descargar con datos móviles.")
        toggle()
        awaitText("Las descargas pueden usar tu conexión móvil.")
        click("Descargar zona de 5 km")
        click("Pausar")
        awaitText("Descarga pausada")
        click("Reanudar")
        awaitText("Disponible sin conexión")
        awaitText("Zona de reparto · 5 km")
        awaitText("671 KB")
        click("Descargar ruta")
        awaitText("Mapa del trayecto")
        // The saved area and the route each show the label once.
        awaitCount("Disponible sin conexión", 2)
        click("2 km")
        click("Descargar zona de 2 km")
        awaitCount("Disponible sin conexión", 3)
        click("10 km")
        click("Descargar zona de 10 km")
        // A fourth map is refused while three are saved.
        awaitText("Puedes guardar hasta 3 mapas. Elimina uno para continuar.")
        click("Eliminar de este dispositivo")
        click("Excluir")
        // The header's count drops to two once the deletion is confirmed.
        awaitText("Zonas guardadas · 2")
    }
}
