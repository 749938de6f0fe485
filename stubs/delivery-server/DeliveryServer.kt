// Stand-in for the delivery backend (stubs/delivery-server/): a JDK HTTP server on 127.0.0.1 that speaks the API RemoteDeliveryRepository's codecs read, with in-memory state seeded from delivery-server-seed.json.
package com.bravatro.delivery.stubs.server

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.NavigationStep
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.core.distance
import com.bravatro.delivery.core.transition
import com.bravatro.delivery.core.validateCashDeclaration
import com.bravatro.delivery.data.CashMovement
import com.bravatro.delivery.data.Incident
import com.bravatro.delivery.data.remote.NavigationCodec
import com.bravatro.delivery.data.remote.NavigationResult
import com.bravatro.delivery.data.remote.RemoteCodec
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every endpoint under [API]. Drivers log in with the seed's username and password and get
 * a bearer token; deliveries move status and version with each action (the app's own transition
 * rules), completing one records a cash movement, incidents, arrivals, tracking sessions with the
 * locations they receive and push devices are kept, and routes are computed from the driver's last
 * location received in an open shift (GPS_REQUIRED without one) to the delivery's destination. Replies to a repeated
 * operationId are the first reply. Errors are {code, message} with the HTTP status the app handles.
 */
class DeliveryServer private constructor(seed: JSONObject, private val clock: () -> Long) : AutoCloseable {
    data class ReceivedLocation(
        val trackingSessionId: String, val operationId: String, val sequence: Long, val capturedAt: Long,
        val latitude: Double, val longitude: Double, val accuracyMeters: Double, val disposition: String,
    )
    data class TrackingSession(
        val id: String, val driverId: String, val deviceId: String, val expiresAt: Long, val endedAt: Long?,
    )
    data class PushDevice(
        val installationId: String, val driverId: String, val registrationToken: String,
        val registrationKind: String, val version: Int,
    )

    private class Account(val driver: Driver, val username: String, val password: String)
    private class Session(val driverId: String, val expiresAt: Long)
    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private val accounts = seed.getJSONArray("drivers").let { array ->
        List(array.length()) { array.getJSONObject(it) }.map {
            Account(RemoteCodec.driver(it), it.getString("username"), it.getString("password"))
        }
    }
    private val deliveries = seed.getJSONArray("deliveries").let { array ->
        List(array.length()) { array.getJSONObject(it) }.map { RemoteCodec.delivery(it, it.getString("driverId")) }
    }.associateByTo(LinkedHashMap()) { it.id }
    private val notifications = seed.getJSONObject("notifications")
    private val sessions = HashMap<String, Session>()
    private val cash = mutableListOf<CashMovement>()
    private val incidents = mutableListOf<Incident>()
    private val arrivals = HashMap<String, Long>()
    private val routes = HashMap<String, NavigationRoute>()
    private val tracking = LinkedHashMap<String, TrackingSession>()
    private val locations = mutableListOf<ReceivedLocation>()
    private val devices = LinkedHashMap<String, PushDevice>()
    private val replies = HashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Where the app's transport points: http://127.0.0.1:{port}/api/delivery/v1. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}$API"

    @Synchronized fun delivery(id: String): Delivery = deliveries.getValue(id)
    @Synchronized fun arrivedAt(id: String): Long? = arrivals[id]
    @Synchronized fun receivedLocations(): List<ReceivedLocation> = locations.toList()
    @Synchronized fun trackingSessions(): List<TrackingSession> = tracking.values.toList()
    @Synchronized fun pushDevices(): List<PushDevice> = devices.values.toList()

    /** The restaurant's side: the kitchen marks an order ready, which is a new version of it. */
    @Synchronized fun markKitchenReady(id: String) {
        val delivery = deliveries.getValue(id)
        deliveries[id] = delivery.copy(kitchenReady = true, version = delivery.version + 1, updatedAt = clock())
    }

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val path = exchange.requestURI.rawPath.removePrefix(API).trim('/').split('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) { route(exchange.requestMethod, path, query, token, body) }
        } catch (error: ApiError) {
            error.status to error(error.code, error.message)
        } catch (error: DomainException) {
            (if (error.code == "VERSION_CONFLICT") 409 else 422) to error(error.code, error.message)
        } catch (error: Exception) {
            400 to error("INVALID_REQUEST", "Solicitud no válida: ${error.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: String, message: String?) = JSONObject().put("code", code).put("message", message)

    private fun route(method: String, path: List<String>, query: Map<String, String>, token: String?, body: JSONObject): JSONObject {
        val endpoint = "$method ${path.joinToString("/")}"
        if (endpoint == "POST auth/login") return login(body)
        val session = token?.let(sessions::get)?.takeIf { it.expiresAt > clock() }
            ?: throw ApiError(401, "UNAUTHORIZED", "La sesión caducó o fue revocada. Inicia sesión de nuevo.")
        val driverId = session.driverId
        if (path.size == 3 && path[0] == "deliveries") {
            val delivery = deliveries[path[1]]?.takeIf { it.driverId == driverId }
                ?: throw ApiError(404, "DELIVERY_NOT_FOUND", "Este pedido no está asignado a tu cuenta.")
            return when ("$method ${path[2]}") {
                "GET navigation" -> navigation(delivery, null)
                "POST navigation" -> navigation(delivery, RemoteCodec.exactInt(body, "expectedVersion"))
                "POST arrival" -> once(driverId, body) { arrive(delivery, RemoteCodec.exactInt(body, "expectedVersion")) }
                "POST actions" -> once(driverId, body) { act(delivery, body) }
                "POST incidents" -> once(driverId, body) { report(delivery, body.getString("note")) }
                else -> throw ApiError(404, "NOT_FOUND", "Ruta desconocida: $endpoint")
            }
        }
        return when (endpoint) {
            "POST auth/logout" -> JSONObject().put("ok", sessions.remove(token) != null)
            "GET me/deliveries" -> snapshot(driverId)
            "GET me/notification-config" -> notificationConfig(query["packageName"] ?: "com.bravatro.delivery.pilot")
            "POST me/push-device" -> register(driverId, body)
            "DELETE me/push-device" -> JSONObject().put("ok", true).also {
                devices[body.getString("installationId")]?.takeIf { it.driverId == driverId }?.let { devices.remove(it.installationId) }
            }
            "POST me/availability/start" -> once(driverId, body) { startTracking(driverId, body.getString("deviceId")) }
            "POST me/location" -> once(driverId, body) { receiveLocation(driverId, body) }
            "POST me/availability/end" -> once(driverId, body) { endTracking(driverId, body.getString("trackingSessionId")) }
            else -> throw ApiError(404, "NOT_FOUND", "Ruta desconocida: $endpoint")
        }
    }

    // A repeated operationId gets the reply of its first success.
    private fun once(driverId: String, body: JSONObject, work: () -> JSONObject): JSONObject {
        val operationId = RemoteCodec.id(body, "operationId")
        return replies["$driverId/$operationId"] ?: work().put("operationId", operationId)
            .also { replies["$driverId/$operationId"] = it }
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts.firstOrNull { it.username == body.getString("username") && it.password == body.getString("password") }
            ?: throw ApiError(401, "INVALID_CREDENTIALS", "Usuario o contraseña incorrectos.")
        val token = newId() + newId()
        val expiresAt = clock() + SESSION_MILLIS
        sessions[token] = Session(account.driver.id, expiresAt)
        return JSONObject().put("token", token).put("expiresAt", Instant.ofEpochMilli(expiresAt).toString())
            .put("driver", RemoteCodec.driver(account.driver))
    }

    private fun snapshot(driverId: String) = JSONObject()
        .put("driver", RemoteCodec.driver(accounts.first { it.driver.id == driverId }.driver))
        .put("deliveries", JSONArray(deliveries.values.filter { it.driverId == driverId }.map { RemoteCodec.delivery(it) }))
        .put("cashMovements", JSONArray(cash.filter { it.driverId == driverId }.map(::cashJson)))
        .put("incidents", JSONArray(incidents.filter { it.driverId == driverId }.map(::incidentJson)))

    private fun act(delivery: Delivery, body: JSONObject): JSONObject {
        val action = DeliveryAction.valueOf(body.getString("action"))
        val next = transition(delivery, action, RemoteCodec.exactInt(body, "expectedVersion"), clock())
        val movement = if (action == DeliveryAction.COMPLETE) {
            if (!body.has("cashMinor")) throw ApiError(422, "CASH_REQUIRED", "Declara el efectivo recibido.")
            val received = RemoteCodec.exactLong(body, "cashMinor")
            validateCashDeclaration(delivery, received)
            CashMovement(newId(), delivery.driverId, delivery.id, received, delivery.amountDueMinor, clock(), delivery.isTest)
        } else null
        deliveries[delivery.id] = next
        movement?.let(cash::add)
        return JSONObject().put("status", "COMPLETED").put("delivery", RemoteCodec.delivery(next))
            .apply { movement?.let { put("cashMovement", cashJson(it)) } }
    }

    private fun arrive(delivery: Delivery, expectedVersion: Int): JSONObject {
        if (delivery.version != expectedVersion || delivery.status != DeliveryStatus.ON_ROUTE) {
            throw ApiError(409, "VERSION_CONFLICT", "El pedido cambió; actualiza antes de confirmar la llegada.")
        }
        val arrivedAt = arrivals.getOrPut(delivery.id) { clock() }
        return JSONObject().put("status", "COMPLETED").put("deliveryVersion", delivery.version).put("arrivedAt", arrivedAt)
    }

    private fun report(delivery: Delivery, note: String): JSONObject {
        if (note.trim().length !in 3..500) throw ApiError(422, "INVALID_NOTE", "La incidencia debe tener entre 3 y 500 caracteres.")
        val incident = Incident(newId(), delivery.driverId, delivery.id, note.trim(), clock())
        incidents += incident
        return JSONObject().put("incident", incidentJson(incident))
    }

    // GET returns the last route while it is valid for this version; POST calculates a new one.
    private fun navigation(delivery: Delivery, expectedVersion: Int?): JSONObject {
        val now = clock()
        if (expectedVersion != null && expectedVersion != delivery.version) {
            throw ApiError(409, "VERSION_CONFLICT", "El pedido cambió. Actualiza antes de calcular la ruta.")
        }
        if (delivery.status !in OPEN) throw ApiError(409, "DELIVERY_CLOSED", "Este pedido ya no admite navegación.")
        val destination = delivery.destination
        val start = locations.lastOrNull { location ->
            location.disposition == "accepted" &&
                tracking[location.trackingSessionId]?.let { it.driverId == delivery.driverId && it.endedAt == null } == true
        }?.let { RoutePoint(it.latitude, it.longitude) }
        if (expectedVersion != null && start == null) {
            throw ApiError(409, "GPS_REQUIRED", "Inicia el turno GPS para calcular la ruta desde tu posición.")
        }
        val reason = when {
            destination == null -> "El pedido no tiene un destino confirmado."
            expectedVersion == null -> routes[delivery.id]
                ?.takeIf { it.assignmentVersion == delivery.version && it.expiresAt > now }
                ?.let { return NavigationCodec.write(NavigationResult(it, arrivedAt = arrivals[delivery.id])) }
                ?: "Calcula la ruta para este pedido."
            start != null && distance(start, RoutePoint(destination.latitude, destination.longitude)) < 1.0 -> "Ya estás en el destino."
            else -> null
        }
        if (reason != null || destination == null || start == null) {
            return NavigationCodec.write(NavigationResult(null, arrivedAt = arrivals[delivery.id])).put("reason", reason)
        }
        val end = RoutePoint(destination.latitude, destination.longitude)
        val meters = distance(start, end)
        // A straight course sampled about every 100 m.
        val count = (meters / 100.0).toInt().coerceIn(1, 49)
        val geometry = List(count + 1) { index ->
            RoutePoint(start.latitude + (end.latitude - start.latitude) * index / count,
                start.longitude + (end.longitude - start.longitude) * index / count)
        }
        val route = NavigationRoute(
            id = newId(), assignmentId = delivery.id, assignmentVersion = delivery.version,
            destinationRevision = destination.confirmedAt, geometry = geometry,
            steps = listOf(
                NavigationStep("Dirígete a ${delivery.address}", meters, meters / SPEED, 0, count, maneuverType = 11),
                NavigationStep("Has llegado a ${delivery.address}", 0.0, 0.0, count, count, maneuverType = 10),
            ),
            distanceMeters = meters, durationSeconds = meters / SPEED,
            calculatedAt = now, expiresAt = now + ROUTE_MILLIS,
        )
        routes[delivery.id] = route
        return NavigationCodec.write(NavigationResult(route, arrivedAt = arrivals[delivery.id]))
    }

    // One open session per driver: a new start ends the previous one.
    private fun startTracking(driverId: String, deviceId: String): JSONObject {
        val now = clock()
        tracking.values.filter { it.driverId == driverId && it.endedAt == null }
            .forEach { tracking[it.id] = it.copy(endedAt = now) }
        val session = TrackingSession(newId(), driverId, deviceId, now + TRACKING_MILLIS, null)
        tracking[session.id] = session
        return JSONObject().put("trackingSessionId", session.id).put("expiresAt", session.expiresAt)
    }

    private fun openSession(driverId: String, id: String): TrackingSession =
        tracking[id]?.takeIf { it.driverId == driverId && it.endedAt == null && it.expiresAt > clock() }
            ?: throw ApiError(410, "TRACKING_SESSION_GONE", "La sesión GPS terminó. Inicia el turno de nuevo.")

    // A fix that is not newer than the last accepted one of its session is recorded as stale.
    private fun receiveLocation(driverId: String, body: JSONObject): JSONObject {
        val session = openSession(driverId, RemoteCodec.id(body, "trackingSessionId"))
        val sequence = RemoteCodec.exactLong(body, "sequence")
        val capturedAt = RemoteCodec.time(body, "capturedAt")
        val point = RoutePoint(body.getDouble("latitude"), body.getDouble("longitude"))
        val accuracy = body.getDouble("accuracyMeters").also { require(it.isFinite() && it > 0.0) }
        val last = locations.lastOrNull { it.trackingSessionId == session.id && it.disposition == "accepted" }
        val disposition = if (last != null && (sequence <= last.sequence || capturedAt <= last.capturedAt)) "discarded_stale" else "accepted"
        locations += ReceivedLocation(session.id, RemoteCodec.id(body, "operationId"), sequence, capturedAt,
            point.latitude, point.longitude, accuracy, disposition)
        val renewed = session.copy(expiresAt = clock() + TRACKING_MILLIS).also { tracking[it.id] = it }
        return JSONObject().put("trackingSessionId", session.id).put("sequence", sequence).put("disposition", disposition)
            .put("capturedAt", capturedAt).put("expiresAt", renewed.expiresAt)
    }

    private fun endTracking(driverId: String, id: String): JSONObject {
        val ended = openSession(driverId, id).copy(endedAt = clock()).also { tracking[it.id] = it }
        return JSONObject().put("trackingSessionId", ended.id).put("endedAt", ended.endedAt)
    }

    private fun register(driverId: String, body: JSONObject): JSONObject {
        val installationId = body.getString("installationId").also { require(UUID.fromString(it).toString() == it) }
        val token = body.getString("registrationToken").also { require(it.length in 20..4096) }
        val kind = body.getString("registrationKind").also { require(it == "TOKEN" || it == "FID") }
        val previous = devices[installationId]
        val device = if (previous?.driverId == driverId && previous.registrationToken == token && previous.registrationKind == kind) {
            previous
        } else {
            PushDevice(installationId, driverId, token, kind, (previous?.version ?: -1) + 1)
        }
        devices[installationId] = device
        return JSONObject().put("enabled", true).put("installationId", installationId).put("version", device.version)
    }

    private fun notificationConfig(packageName: String): JSONObject =
        notifications.optJSONObject(packageName)?.let { JSONObject(it.toString()).put("enabled", true) }
            ?: JSONObject().put("enabled", false).put("reason", "Los avisos no están configurados para $packageName.")

    private fun cashJson(value: CashMovement) = JSONObject()
        .put("id", value.id).put("driverId", value.driverId).put("deliveryId", value.deliveryId)
        .put("amountMinor", value.amountMinor).put("expectedMinor", value.expectedMinor)
        .put("createdAt", value.createdAt).put("isTest", value.isTest)

    private fun incidentJson(value: Incident) = JSONObject()
        .put("id", value.id).put("driverId", value.driverId).put("deliveryId", value.deliveryId)
        .put("note", value.note).put("createdAt", value.createdAt)

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        const val API = "/api/delivery/v1"
        private const val SESSION_MILLIS = 12 * 60 * 60_000L
        private const val TRACKING_MILLIS = 2 * 60 * 60_000L
        private const val ROUTE_MILLIS = 15 * 60_000L
        // Metres per second on a motorcycle in town.
        private const val SPEED = 6.0
        private val OPEN = setOf(DeliveryStatus.ASSIGNED, DeliveryStatus.ACKNOWLEDGED, DeliveryStatus.PICKED_UP, DeliveryStatus.ON_ROUTE)

        /** Starts a server on a free port of 127.0.0.1 with the seed in this folder; read [baseUrl], then [close]. */
        @JvmStatic
        @JvmOverloads
        fun start(
            seed: String = DeliveryServer::class.java.getResourceAsStream("/delivery-server-seed.json")!!
                .use { it.readBytes().toString(Charsets.UTF_8) },
            clock: () -> Long = System::currentTimeMillis,
        ): DeliveryServer = DeliveryServer(JSONObject(seed), clock).also { server ->
            server.http.createContext("/") { exchange -> try { server.handle(exchange) } finally { exchange.close() } }
            server.http.start()
        }
    }
}
