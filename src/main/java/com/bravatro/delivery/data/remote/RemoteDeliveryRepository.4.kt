/*
 * Fetches or requests a driver's navigation route for one delivery from a remote API, after
 * checking that the current credential owns the delivery and that the caller's version matches.
 * Decoded routes are stored in a per-driver route cache. Connection and server failures fall back
 * to that cache, while scope errors evict the cached route. A 409 version conflict refreshes the
 * snapshot, then compares the refreshed credential and delivery with those captured before the
 * call to pick the domain error to raise.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.requireDriver
import java.util.concurrent.CancellationException
import org.json.JSONObject

class RemoteDeliveryRepository internal constructor(
    private val clock: () -> Long,
    private val navigationCache: NavigationRouteCache
) {
    /**
     * Carries the HTTP status and server error code of a failed call.
     */
    internal class ApiFailure(
        val status: Int,
        val code: String,
        override val message: String
    ) : Exception(message) {
        /**
         * For example 0, 408, 429 and 503 are transient, while 401, 404 and 409 are not.
         */
        val transient: Boolean get() = status == 0 || status == 408 || status == 429 || status >= 500
    }
    /**
     * With calculate true it POSTs the expected version; otherwise it GETs the existing route. A
     * value is returned only when the guarded block finishes without throwing.
     */
    suspend fun navigation(deliveryId: String, expectedVersion: Int, calculate: Boolean): NavigationResult {
        var result: NavigationResult? = null
        guarded {
            val session = requireCredential()
            val delivery = account().deliveries.firstOrNull { it.id == deliveryId }
                ?: fail("DELIVERY_NOT_FOUND", "Actualiza tus entregas; este pedido ya no está disponible.")
            delivery.requireDriver(session.driverId)
            if (delivery.version != expectedVersion) {
                fail("VERSION_CONFLICT", "El pedido cambió. Actualiza antes de calcular la ruta.")
            }
            val path = "/deliveries/${safeId(deliveryId)}/navigation"
            try {
                val json = call(
                    method = if (calculate) "POST" else "GET",
                    path = path,
                    token = session.token,
                    body = if (calculate) JSONObject().put("expectedVersion", expectedVersion) else null
                )
                result = NavigationCodec.read(json, deliveryId, expectedVersion, clock())
                // Stored with the delivery so the fallback below can look the route up again for
                // the same driver.
                navigationCache.put(session.driverId, delivery, requireNotNull(result), clock())
                emit(null, stale = true)
            } catch (error: ApiFailure) {
                // A version conflict is settled by revalidating the delivery, never by the cache.
                if (error.status == 409 && error.code == "VERSION_CONFLICT") {
                    revalidateNavigationConflictLocked(session, delivery)
                }
                // Reached by 403 and 404, and by 409 codes other than VERSION_CONFLICT, since that
                // case never returns from revalidation. GPS_REQUIRED skips eviction and goes on to
                // the next check.
                if (error.status in setOf(403, 404, 409) && error.code != "GPS_REQUIRED") {
                    navigationCache.removeDelivery(session.driverId, deliveryId)
                    fail("NAVIGATION_SCOPE_REJECTED", error.message)
                }
                // Only status 0 and 5xx continue: a 401 or 422 is rethrown, while a 503 uses the
                // cache. With no cached route, the original failure is rethrown.
                if (error.status != 0 && error.status < 500) throw error
                // Connection and server failures fall back to the cached route, if any.
                val cached = navigationCache.get(
                    session.driverId,
                    delivery,
                    session.expiresAt,
                    clock()
                ) ?: throw error
                // The cached route is tagged with the failure code, marking it as not fresh from
                // the server.
                result = cached.copy(errorCode = error.code)
                emit(error.message, stale = false)
            }
        }
        return requireNotNull(result)
    }
    /**
     * Never returns: every path throws, and every path except the final one evicts the cached
     * route first.
     */
    private suspend fun revalidateNavigationConflictLocked(
        capturedSession: RemoteCredential,
        capturedDelivery: Delivery
    ): Nothing {
        try {
            fetchSnapshotLocked()
        } catch (error: CancellationException) {
            navigationCache.removeDelivery(capturedSession.driverId, capturedDelivery.id)
            throw error
        } catch (error: ApiFailure) {
            navigationCache.removeDelivery(capturedSession.driverId, capturedDelivery.id)
            // Other statuses than 401, 403 and 404, including 0 and 5xx, become
            // ROUTING_AUTHORIZATION_PENDING and keep the original status.
            if (error.status == 401) throw error
            if (error.status in setOf(403, 404)) {
                fail("NAVIGATION_SCOPE_REJECTED", error.message)
            }
            throw ApiFailure(
                error.status,
                "ROUTING_AUTHORIZATION_PENDING",
                "No se pudo confirmar el acceso actual al pedido. Esperando conexión y una actualización del restaurante antes de navegar."
            )
        } catch (error: DomainException) {
            navigationCache.removeDelivery(capturedSession.driverId, capturedDelivery.id)
            if (error.code in setOf("AUTH_REQUIRED", "SESSION_EXPIRED")) throw error
            fail(
                "ROUTING_AUTHORIZATION_PENDING",
                "No se pudo confirmar el pedido actualizado. La navegación espera una respuesta válida del restaurante."
            )
        } catch (error: Exception) {
            navigationCache.removeDelivery(capturedSession.driverId, capturedDelivery.id)
            fail(
                "ROUTING_AUTHORIZATION_PENDING",
                "No se pudo validar el pedido actualizado. La navegación espera una respuesta válida del restaurante."
            )
        }
        val currentSession = requireCredential()
        val currentDelivery = account().deliveries.firstOrNull { it.id == capturedDelivery.id }
        // Scope is unchanged only if the same driver and token remain, and the refreshed delivery
        // keeps its driver, version, destination and status. That status must still be one of
        // ASSIGNED through ON_ROUTE.
        val scopeUnchanged = currentSession.driverId == capturedSession.driverId
            && currentSession.token == capturedSession.token
            && currentDelivery != null
            && currentDelivery.driverId == capturedSession.driverId
            && currentDelivery.version == capturedDelivery.version
            && currentDelivery.destination == capturedDelivery.destination
            && currentDelivery.status == capturedDelivery.status
            && currentDelivery.status in setOf(
                DeliveryStatus.ASSIGNED,
                DeliveryStatus.ACKNOWLEDGED,
                DeliveryStatus.PICKED_UP,
                DeliveryStatus.ON_ROUTE
            )
        if (!scopeUnchanged) {
            navigationCache.removeDelivery(capturedSession.driverId, capturedDelivery.id)
            fail(
                "NAVIGATION_SCOPE_REJECTED",
                "El pedido cambió o dejó de estar asignado a tu cuenta. Actualiza tus entregas antes de navegar."
            )
        }
        // Reached only when the scope survived the conflict, so the cached route is kept.
        fail(
            "ROUTING_POSITION_CHANGED",
            "El pedido sigue asignado a ti, pero el GPS o su turno cambió durante el cálculo. Esperando una posición confirmada para recuperar la navegación."
        )
    }
}
