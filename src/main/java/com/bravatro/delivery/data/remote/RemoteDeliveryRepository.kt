/*
 * Keeps a driver's remote delivery session by restoring a stored snapshot and token at startup and
 * by logging in, and publishes the results through a read-only StateFlow. Both entry points run
 * through guarded. initialize returns at once when a store is already loaded, and login goes
 * through requireStore. A stored token is kept only when the snapshot's current driver and known
 * accounts match it. Otherwise the token is cleared, that driver's cached routes are removed and
 * the driver is unset, while accounts remain.
 */
package com.bravatro.delivery.data.remote

import android.content.Context
import com.bravatro.delivery.BandiApplication
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.nextAction
import com.bravatro.delivery.core.parseAmountMinor
import com.bravatro.delivery.core.requireDriver
import com.bravatro.delivery.core.transition
import com.bravatro.delivery.core.validateCashDeclaration
import com.bravatro.delivery.data.Incident
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.data.PendingOperation
import com.bravatro.delivery.location.LiveLocationState
import com.bravatro.delivery.network.InternetConnectionStatus
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class RemoteLoginResult(
    val changePasswordRequired: Boolean,
    val expiresAt: Long
)

sealed interface RemoteNavigationState {
    data class Available(
        val itinerary: NavigationRoute,
        val stale: Boolean,
        val calculatedAtElapsedRealtime: Long?
    ) : RemoteNavigationState

    data class Unavailable(
        val deliveryId: String,
        val code: String
    ) : RemoteNavigationState
}

data class RemoteNavigationUiState(
    val navigation: RemoteNavigationState? = null
)

data class RemoteNavigationTripUiState(
    val active: Boolean = false,
    val deliveryId: String? = null,
    val openLocationTestTrip: Boolean = false
)

private class TerminalOutboxException(
    val status: String
) : Exception("TERMINAL_OUTBOX")

private data class RemoteSyncCandidate(
    val operation: PendingOperation,
    val incident: Incident? = null,
    val completeDelivery: Boolean = false,
    val refusalChargeCents: Int = 0
)

private data class FreshNormalDelivery(
    val delivery: Delivery,
    val version: Int,
    val scopeChanged: Boolean
)

private data class FreshIncidentDelivery(
    val version: Int,
    val scopeChanged: Boolean
)

/**
 * Clock, id source and connection status can be injected. By default they use wall-clock time,
 * random UUIDs and a connection that always reports ONLINE.
 */
class RemoteDeliveryRepository internal constructor(
    private val transport: RemoteTransport,
    private val snapshots: RemoteSnapshotStore,
    private val tokens: RemoteTokenStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val applicationPackage: String = "com.bravatro.delivery.pilot",
    private val internetStatus: () -> InternetConnectionStatus? = { InternetConnectionStatus.ONLINE },
    private val navigationCache: NavigationRouteCache = NoNavigationRouteCache
) {
    /**
     * Serializes guarded blocks so that the read-modify-commit of the store in updateAccount never
     * interleaves with another operation. Mutex is not reentrant, so a guarded block must not call
     * guarded again.
     */
    private val mutex = Mutex()
    // Starts from a default RemoteDeliveryState, and state exposes it read-only.
    private val mutableState = MutableStateFlow(RemoteDeliveryState())
    val state: StateFlow<RemoteDeliveryState> = mutableState.asStateFlow()
    // Stays null until initialize loads a snapshot or creates a store.
    private var store: RemoteStore? = null
    /**
     * Null means there is no session. Logout checks expiresAt against the injected clock.
     */
    private var credential: RemoteCredential? = null

    /**
     * Carries the HTTP status and server error code of a failed call, so the catch block can
     * decide whether to mark the operation FAILED. Status 0 stands for no response.
     */
    internal class ApiFailure(
        val status: Int,
        val code: String,
        override val message: String
    ) : Exception(message) {
        /**
         * Marks failures that may succeed on retry: status 0, 408, 429 and anything of 500 or
         * more. For example, 503 is transient while 401 and 404 are not.
         */
        val transient: Boolean get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

    suspend fun initialize() = guarded {
        if (store != null) return@guarded
        // With no snapshot, a fresh store is started using an id from newId.
        val current = snapshots.read()?.let(RemoteCodec::decode) ?: RemoteStore(newId())
        store = current
        // A token read that throws is handled like a lost session. Only currentDriverId is nulled,
        // so per-account data survives.
        val restored = try {
            tokens.read()
        } catch (e: Exception) {
            tokens.clear()
            current.currentDriverId?.let(navigationCache::removeActor)
            commit(current.copy(currentDriverId = null))
            emit("No se pudo abrir la sesión protegida. Inicia sesión de nuevo; tus pendientes se conservan por cuenta.")
            return@guarded
        }
        // The stored session is kept only while it is unexpired and belongs to the current known account.
        if (restored == null || restored.expiresAt <= clock() ||
            current.currentDriverId != restored.driverId || !current.accounts.containsKey(restored.driverId)
        ) {
            tokens.clear()
            current.currentDriverId?.let(navigationCache::removeActor)
            commit(current.copy(currentDriverId = null))
            // A missing token ends with no message. Any rejected token reports expiry, including
            // one whose driver no longer matches. With expiresAt 1000 and clock() 1000, the token
            // is rejected because the test is <=.
            emit(if (restored == null) null else "La sesión caducó. Inicia sesión de nuevo.")
            return@guarded
        }
        // This runs before credential is assigned, so if it throws, the restored token is not held
        // in memory.
        validateCredential(restored)
        credential = restored
        emit(null)
        refreshLocked()
    }

    suspend fun login(username: String, password: String) = guarded {
        requireStore()
        // The username is checked after trimming, so "   " fails. The password is not trimmed and
        // must be 1 to 512 characters.
        if (username.trim().length !in 1..120 || password.length !in 1..512) {
            fail("INVALID_LOGIN", "Escribe el usuario y la contraseña del motorista.")
        }
        requireInternetConnection()
        clearLocalSession()
        val response = call(
            "POST", "/auth/login", null,
            JSONObject().put("username", username.trim()).put("password", password)
        )
        val driver = RemoteCodec.driver(response.getJSONObject("driver"))
        val fresh = RemoteCredential(
            RemoteCodec.text(response, "token", 4096),
            driver.id,
            RemoteCodec.time(response, "expiresAt")
        )
        validateCredential(fresh)
        // With expiresAt 5000 and clock() 6000, login fails before anything is written.
        if (fresh.expiresAt <= clock()) fail("SESSION_EXPIRED", "El servidor devolvió una sesión caducada. Revisa la hora del teléfono e inicia sesión de nuevo.")
        // An existing account is reused so that its data carries over, and only its driver is
        // replaced.
        val account = requireStore().accounts[driver.id] ?: RemoteAccount(driver)
        // The token is written before the store commit. The catch below clears it again if the
        // commit throws, so no stored token outlives a failed login.
        tokens.write(fresh)
        try {
            commit(requireStore().copy(currentDriverId = driver.id, accounts = requireStore().accounts + (driver.id to account.copy(driver = driver))))
            credential = fresh
        } catch (failure: Exception) {
            tokens.clear()
            throw failure
        }
        emit(null, online = true)
        refreshLocked()
    }

    /*
     * Runs the delivery backend calls for a signed-in driver, sharing one stored credential across
     * them. Logout runs on the IO dispatcher while holding the mutex, and the other operations run
     * inside guarded.
     */
    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // Only an unexpired credential gets a server logout call; a null or expired one
                // goes straight to clearing.
                credential?.takeIf { it.expiresAt > clock() }?.let {
                    // A failed server logout is ignored; the local session is cleared regardless.
                    try {
                        call("POST", "/auth/logout", it.token, JSONObject())
                    } catch (e: CancellationException) {
                        // Rethrown so that the catch-all below does not swallow cancellation.
                        throw e
                    } catch (e: Exception) {
                    }
                }
            } finally {
                // NonCancellable lets the session clear even while logout itself is being
                // cancelled.
                withContext(NonCancellable) {
                    clearSession()
                }
            }
        }
    }

    private fun clearSession() {
        // Local data is cleared before the signed-out state is emitted.
        clearLocalSession()
        emit(null, null, false)
    }

    suspend fun refresh(): Unit = guarded {
        refreshLocked()
    }

    suspend fun refreshForNotification(): Unit = guarded {
        fetchSnapshotLocked()
    }

    suspend fun notificationConfiguration(expectedActor: String): NotificationConfiguration {
        // The result comes out of the guarded block through this variable, and requireNotNull
        // throws if the block never set it.
        var result: NotificationConfiguration? = null
        guarded {
            val current = requireCredential()
            // If the signed-in driver is not the expected actor, this fails instead of returning
            // another account's configuration.
            if (current.driverId != expectedActor) {
                fail("PUSH_SCOPE_CHANGED", "La cuenta cambió; vuelve a comprobar los avisos.")
            }
            // The pilot package sends no query; every other package asks for the production
            // package's configuration.
            val query = if (applicationPackage == "com.bravatro.delivery.pilot") {
                ""
            } else {
                "?packageName=com.bravatro.delivery"
            }
            result = NotificationCodec.read(
                call("GET", "/me/notification-config$query", current.token),
            )
        }
        return requireNotNull(result)
    }

    /*
     * Registers or removes this installation's push device for the signed-in driver, and refreshes the
     * stored account from the server's delivery snapshot. Each push call runs inside guarded and first
     * checks that the credential's driverId still matches the expected actor, then validates the
     * server reply. A refresh fetches the snapshot before syncing, and the fetch merges remote data
     * into the local account while keeping local operations, results and tracking.
     */
    suspend fun registerPushDevice(
        expectedActor: String,
        registrationToken: String,
        registrationKind: String,
    ): Boolean {
        // Only set from the server reply, so it stays false if the block ends before the reply is
        // read.
        var enabled = false
        guarded {
            val credential = requireCredential()
            if (credential.driverId != expectedActor) {
                fail("PUSH_SCOPE_CHANGED", "La cuenta cambió; no se registraron sus avisos.")
            }
            // Tokens are 20..4096 printable ASCII characters without spaces.
            require(registrationToken.length in 20..4096 && registrationToken.all { it in '!'..'~' })
            require(registrationKind == "TOKEN" || registrationKind == "FID")
            // FID tokens must also be exactly 22 characters from letters, digits, underscore and
            // hyphen; TOKEN needs only the general check above.
            require(
                registrationKind != "FID" ||
                    Regex("[A-Za-z0-9_-]{22}").matches(registrationToken),
            )
            // The id is parsed and printed back, then compared with its lowercased form, so short
            // groups fail the check but uppercase hex still passes.
            val installationId = requireStore().installationId
            // The installation id must be a canonical lowercase UUID.
            require(UUID.fromString(installationId).toString() == installationId.lowercase())
            val response = call(
                "POST", "/me/push-device", credential.token,
                JSONObject()
                    .put("installationId", installationId)
                    .put("registrationToken", registrationToken)
                    .put("registrationKind", registrationKind),
            )
            // A missing or non-Boolean "enabled" value raises an error rather than counting as
            // false.
            enabled = response.get("enabled") as? Boolean
                ?: error("Invalid push result")
            if (enabled) {
                // When enabled, the echoed id (at most 128 characters) must equal the one sent,
                // and version must be an exact integer.
                require(RemoteCodec.text(response, "installationId", 128) == installationId)
                RemoteCodec.exactInt(response, "version")
            }
        }
        return enabled
    }

    suspend fun unregisterPushDevice(expectedActor: String) {
        guarded {
            val credential = requireCredential()
            if (credential.driverId != expectedActor) {
                fail("PUSH_SCOPE_CHANGED", "La cuenta cambió; no se modificaron sus avisos.")
            }
            val response = call(
                "DELETE", "/me/push-device", credential.token,
                JSONObject().put("installationId", requireStore().installationId),
            )
            // Any reply other than ok == true fails the requirement.
            require(response.get("ok") == true)
        }
    }

    private suspend fun refreshLocked() {
        // The snapshot is merged first so that syncLocked runs against the updated account.
        fetchSnapshotLocked()
        syncLocked()
    }

    private suspend fun fetchSnapshotLocked() {
        val credential = requireCredential()
        val remote = RemoteCodec.snapshot(
            call("GET", "/me/deliveries", credential.token),
            credential.driverId,
        )
        val local = account()
        // associateBy keeps the last entry per id, and remote incidents come last. For example,
        // local [A1, B] plus remote [A2] gives [A2, B].
        updateAccount(
            remote.copy(
                operations = local.operations,
                incidentOperations = local.incidentOperations,
                // Remote incidents replace local ones with the same id.
                incidents = (local.incidents + remote.incidents).associateBy { it.id }.values.toList(),
                completedResults = local.completedResults,
                tracking = local.tracking,
                lastSyncAt = clock(),
                arrivalOperationIds = local.arrivalOperationIds,
            ),
        )
        emit(null, online = true)
    }

    /*
     * Fetches or requests a driver's navigation route for one delivery from a remote API, after
     * checking that the current credential owns the delivery and that the caller's version matches.
     * Decoded routes are stored in a per-driver route cache. Connection and server failures fall back
     * to that cache, while scope errors evict the cached route. A 409 version conflict refreshes the
     * snapshot, then compares the refreshed credential and delivery with those captured before the
     * call to pick the domain error to raise.
     */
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
            requireDriver(delivery, session.driverId)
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
                emit(null, online = true)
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
                result = cached.copy(reason = error.code)
                emit(error.message, online = false)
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

    /*
     * Moves a driver's delivery through the remote API, either by confirming arrival or by performing
     * a delivery action. Both methods run their body inside guarded. Each reloads the account, checks
     * that the delivery belongs to the credential's driver, and saves an operation id in the account
     * before any request, so a repeated call reuses that id. Arrival is posted at once, and the
     * server's reply is checked before the navigation cache is updated. Other actions are stored as
     * pending operations, then sent, and the snapshot is refreshed only when sending succeeds.
     */
    /** Registra la llegada al destino y devuelve la marca de tiempo confirmada por el servidor. */
    suspend fun arrive(deliveryId: String, expectedVersion: Int): Long {
        // Set inside the block and read afterwards; if the block ends without assigning it, the
        // final requireNotNull throws.
        var arrivedAt: Long? = null
        guarded {
            val credential = requireCredential()
            val account = account()
            val delivery = account.deliveries.firstOrNull { it.id == deliveryId }
                ?: fail("DELIVERY_NOT_FOUND", "Este pedido ya no está disponible para tu cuenta.")
            requireDriver(delivery, credential.driverId)
            // Only the exact version the caller saw is accepted: expectedVersion 4 against a
            // stored version 5 fails with VERSION_CONFLICT.
            if (delivery.version != expectedVersion || delivery.status != DeliveryStatus.ON_ROUTE) {
                fail("VERSION_CONFLICT", "La llegada requiere un pedido vigente en camino.")
            }
            // One key per delivery and version, so a later version gets a new key and a fresh
            // operation id.
            val key = "${safeId(deliveryId)}_$expectedVersion"
            // El mismo id de operación se reutiliza para la misma versión; solo se guardan los 500 más recientes.
            val operationId = account.arrivalOperationIds[key] ?: newId().also { id ->
                updateAccount(
                    account.copy(
                        arrivalOperationIds = (account.arrivalOperationIds + (key to id)).entries.toList()
                            .takeLast(500).associate { it.key to it.value }
                    )
                )
            }
            val json = call(
                "POST", "/deliveries/${safeId(deliveryId)}/arrival", credential.token,
                JSONObject().put("operationId", operationId).put("expectedVersion", expectedVersion)
            )
            // The reply must echo the same operationId and report COMPLETED, otherwise require
            // throws IllegalArgumentException.
            require(RemoteCodec.id(json, "operationId") == operationId && RemoteCodec.text(json, "status", 30) == "COMPLETED")
            // Arrival must leave the delivery version unchanged.
            require(RemoteCodec.exactInt(json, "deliveryVersion") == expectedVersion)
            // The timestamp must be positive and at most 60 000 ms ahead of the local clock.
            arrivedAt = RemoteCodec.exactLong(json, "arrivedAt").also { require(it > 0L && it <= clock() + 60_000) }
            // The cache is touched only after every reply check has passed.
            navigationCache.markArrived(credential.driverId, delivery, requireNotNull(arrivedAt))
            emit(null, null, true)
        }
        return requireNotNull(arrivedAt)
    }

    /** Registra la acción como operación pendiente, la envía y refresca el estado si el envío tuvo éxito. */
    suspend fun performAction(deliveryId: String, action: DeliveryAction, cashInput: String?) = guarded {
        val credential = requireCredential()
        val account = account()
        val delivery = account.deliveries.firstOrNull { it.id == deliveryId }
            ?: fail("DELIVERY_NOT_FOUND", "Actualiza tus entregas; esta entrega no está disponible para tu cuenta.")
        requireDriver(delivery, credential.driverId)
        // Cash is computed only for COMPLETE; blank input is allowed only when amountDueMinor is
        // 0, which records 0.
        val cashMinor = if (action == DeliveryAction.COMPLETE) {
            if (cashInput.isNullOrBlank()) {
                if (delivery.amountDueMinor == 0L) 0L
                else fail("CASH_REQUIRED", "Declara el efectivo recibido antes de cerrar la entrega.")
            } else parseAmountMinor(cashInput)
        } else null
        // MAX_SAFE_MINOR is 2^53 − 1, the largest integer a double holds exactly.
        if (cashMinor != null && cashMinor > RemoteCodec.MAX_SAFE_MINOR) {
            fail("AMOUNT_OUT_OF_RANGE", "El importe supera el límite exacto permitido por la API.")
        }
        // Only the first pending operation for this delivery is considered.
        val pendingOperation = account.operations.firstOrNull { it.deliveryId == deliveryId && it.status == OperationStatus.PENDING }

        val operation = if (pendingOperation == null) {
            // Un botón tardío no reabre la acción ni encadena un intento nuevo.
            val completed = account.operations.lastOrNull { candidate ->
                candidate.deliveryId == deliveryId && candidate.action == action && candidate.cashMinor == cashMinor &&
                    candidate.status == OperationStatus.COMPLETED
            }
            // A matching completed operation, an action that is no longer next, and a higher
            // version mean a late tap, which returns silently.
            if (completed != null && action != nextAction(delivery) && delivery.version > completed.expectedVersion) return@guarded
            if (action == DeliveryAction.ACKNOWLEDGE && !state.value.isOnline) {
                fail("OFFLINE_ACK", "Confirmar la asignación necesita conexión con el restaurante. Actualiza e inténtalo de nuevo.")
            }
            // The transition result is discarded; the operation stores the current version.
            transition(delivery, action, delivery.version, clock())
            if (action == DeliveryAction.COMPLETE) validateCashDeclaration(delivery, cashMinor!!)
            // The operation is saved before sending, so a failed send leaves it pending for the
            // retry branch below.
            PendingOperation(newId(), deliveryId, credential.driverId, action, delivery.version, cashMinor, clock())
                .also { updateAccount(account.copy(operations = account.operations + it)) }
        } else {
            // A retry must repeat the pending action and cash amount exactly.
            if (pendingOperation.action != action || pendingOperation.cashMinor != cashMinor) {
                fail("PENDING_OPERATION_EXISTS", "La entrega tiene una acción sin confirmar. Reinténtala antes de registrar otra.")
            }
            pendingOperation
        }
        if (sendAction(operation)) fetchSnapshotLocked()
    }

    /*
     * Pushes the current driver's queued operations and incidents to the server in queue order, then
     * refreshes the snapshot if any send reports a change. A permanent API failure is emitted as a
     * message and that item is skipped; a transient or 401 failure stops the whole sync.
     */
    suspend fun syncPending() {
        guarded {
            // The returned credential is unused here; syncLocked calls requireCredential again to
            // read driverId.
            requireCredential()
            syncLocked()
        }
    }

    /**
     * Pushes the driver's pending operations, then pending incidents. Permanent failures are
     * reported and skipped; transient and 401 failures abort the sync. Refreshes the snapshot
     * when anything was applied.
     */
    private suspend fun syncLocked() {
        val actorId = requireCredential().driverId
        var scopeChanged = false
        // Filters to this driver's pending operations and sends them oldest createdAt first.
        account().operations
            .filter { it.driverId == actorId && it.status == OperationStatus.PENDING }
            .sortedBy { it.createdAt }
            .forEach { operation ->
                try {
                    if (sendAction(operation)) scopeChanged = true
                } catch (failure: ApiFailure) {
                    // Rethrowing abandons all remaining items and skips the snapshot refresh, even
                    // if earlier sends succeeded.
                    if (failure.transient || failure.status == 401) throw failure
                    emit(failure.message, online = true)
                }
            }
        // Incidents are sent only after every pending operation has been attempted.
        account().incidentOperations
            .filter { it.driverId == actorId && it.status == OperationStatus.PENDING }
            .sortedBy { it.createdAt }
            .forEach { operation ->
                try {
                    if (sendIncident(operation)) scopeChanged = true
                } catch (failure: ApiFailure) {
                    if (failure.transient || failure.status == 401) throw failure
                    emit(failure.message, online = true)
                }
            }
        if (scopeChanged) fetchSnapshotLocked()
    }

    /*
     * Posts one of a driver's queued delivery actions to the server and folds the acknowledgement into
     * the locally stored account. sendAction checks that the session owns the operation, sends the
     * request, then checks that the reply echoes the operation. Either the delivery has left the
     * driver's scope and is dropped locally, or the returned delivery and optional cash movement are
     * validated and merged. Both paths mark the operation COMPLETED, record a completed result, store
     * the account and emit.
     */
    // Sends one pending delivery action and applies the server's reply to the local account.
    // Returns true when the delivery has left the driver's scope.
    private suspend fun sendAction(operation: PendingOperation): Boolean {
        val session = requireCredential()
        // The session's driver must match the operation's driver, otherwise require throws and
        // nothing is sent.
        require(session.driverId == operation.driverId) {
            fail("WRONG_ACTOR", "La operación pertenece a otra cuenta.")
        }
        try {
            val path = "/deliveries/${safeId(operation.deliveryId)}/actions"
            val body = JSONObject()
                .put("operationId", operation.id)
                .put("action", operation.action.name)
                .put("expectedVersion", operation.expectedVersion)
            // The cashMinor field is added only when the operation carries an amount, so actions
            // without cash omit it.
            operation.cashMinor?.let { body.put("cashMinor", it) }
            val ack = call("POST", path, session.token, body)
            // The reply must echo this operation's id with status COMPLETED; any other reply
            // throws before local state changes.
            require(
                RemoteCodec.id(ack, "operationId") == operation.id &&
                    ack.getString("status") == "COMPLETED"
            )
            // Comparing with true means that a missing or non-boolean scopeChanged value takes the
            // normal path below.
            if (ack.opt("scopeChanged") == true) {
                val current = account()
                // The delivery is removed, the operation is completed, and the result is recorded
                // with no version and the scope flag set to true.
                val next = current.copy(
                    deliveries = current.deliveries.filterNot { it.id == operation.deliveryId },
                    operations = current.operations.map {
                        if (it.id == operation.id) it.copy(
                            status = OperationStatus.COMPLETED,
                            error = null
                        ) else it
                    },
                    completedResults = current.completedResults + (operation
                        .id to completedAck(operation.id, operation.deliveryId, null, true))
                )
                updateAccount(next)
                emit(null, null, true)
                return true
            }
            val delivery = RemoteCodec.delivery(ack.getJSONObject("delivery"), session.driverId)
            // The reply must describe the same delivery, and its version must be strictly newer
            // than the version the action expected.
            require(delivery.id == operation.deliveryId && delivery.version > operation.expectedVersion)
            // Each action must yield exactly one status; for example, PICK_UP must come back as
            // PICKED_UP.
            require(
                delivery.status == when (operation.action) {
                DeliveryAction.ACKNOWLEDGE -> DeliveryStatus.ACKNOWLEDGED
                DeliveryAction.PICK_UP -> DeliveryStatus.PICKED_UP
                DeliveryAction.START_ROUTE -> DeliveryStatus.ON_ROUTE
                DeliveryAction.COMPLETE -> DeliveryStatus.DELIVERED
            })
            val cash = if (ack.has("cashMovement") && !ack.isNull("cashMovement")) {
                RemoteCodec.cash(ack.getJSONObject("cashMovement"), session.driverId)
            } else null
            if (cash != null) {
                // A movement is accepted only on COMPLETE, for this delivery, with the amount that
                // was sent and the same test flag as the delivery.
                require(
                    operation.action == DeliveryAction.COMPLETE &&
                        cash.deliveryId == operation.deliveryId &&
                        operation.cashMinor == cash.amountMinor &&
                        cash.isTest == delivery.isTest
                )
            }
            val current = account()
            val expected = current.deliveries.firstOrNull { it.id == operation.deliveryId }?.amountDueMinor
            // Completing a delivery with a positive stored amount due requires a movement whose
            // expectedMinor equals it. For example, a due of 12500 needs expectedMinor 12500,
            // while a due of 0 or an unknown delivery skips the check.
            require(
                operation.action != DeliveryAction.COMPLETE || expected == null || expected <= 0L ||
                    cash?.expectedMinor == expected
            )
            val cashMovements = cash?.let { movement ->
                val existing = current.cash.firstOrNull { it.id == movement.id }
                // A movement already stored under the same id must be equal, so a resent identical
                // movement passes but a changed one throws.
                require(existing == null || existing == movement)
                // Merge by id so a repeated movement replaces the earlier entry.
                (current.cash + movement).associateBy { it.id }.values.toList()
            } ?: current.cash
            RemoteCodec.validateCash(cashMovements)
            // Only replace the local delivery when the reply is not older than what is stored.
            val existing = current.deliveries.firstOrNull { it.id == delivery.id }
            // A delivery that is not stored locally is not added, and an equal version still
            // replaces the stored copy.
            val deliveries = if (existing != null && existing.version <= delivery.version) {
                current.deliveries.filterNot { it.id == delivery.id } + delivery
            } else current.deliveries
            updateAccount(
                current.copy(
                    deliveries = deliveries,
                    operations = current.operations.map {
                        if (it.id == operation.id) it.copy(
                            status = OperationStatus.COMPLETED,
                            error = null
                        ) else it
                    },
                    cash = cashMovements,
                    completedResults = current.completedResults + (operation
                        .id to completedAck(operation.id, operation.deliveryId, delivery.version, false))
                )
            )
            emit(null, null, true)
            // Returning false tells the caller that the delivery is still in the driver's scope.
            return false
        } catch (error: ApiFailure) {
            // Transient errors and 401 leave the operation's status untouched; every ApiFailure is
            // rethrown either way.
            if (!error.transient && error.status != 401) {
                val current = account()
                updateAccount(
                    current.copy(
                        operations = account().operations.map {
                            if (it.id == operation.id) it.copy(
                                status = OperationStatus.FAILED,
                                error = error.message
                            ) else it
                        }
                    )
                )
            }
            throw error
        }
    }

    /*
     * Records a driver's incident report for a delivery through a remote API and keeps a locally
     * stored account row in step with the server's answer. reportIncident checks the caller and the
     * note, then finds or creates a pending operation in that row. It hands the operation to
     * sendIncident, which posts it and folds the response back into the row. If the server says the
     * delivery left the driver's scope, the delivery is removed and a fresh snapshot is fetched;
     * otherwise the returned incident is merged in. Permanent failures mark the operation FAILED,
     * while transient and 401 failures leave it pending for a retry.
     */
    suspend fun reportIncident(deliveryId: String, note: String) = guarded {
        val actor = requireCredential().driverId
        val row = account()
        val delivery = row.deliveries.firstOrNull { it.id == deliveryId }
            ?: fail("DELIVERY_NOT_FOUND", "La entrega no está disponible para tu cuenta.")
        requireDriver(delivery, actor)
        val cleanNote = note.trim()
        // The length is checked after trimming, so "  ab  " counts as 2 characters and is rejected
        // even though its raw length is 6.
        if (cleanNote.length !in 3..500) fail("INVALID_NOTE", "Escribe una incidencia de entre 3 y 500 caracteres.")
        // Reuse a pending operation for the same note so retries keep the same operation id.
        val pending = row.incidentOperations.firstOrNull {
            it.deliveryId == deliveryId && it.note == cleanNote && it.status == OperationStatus.PENDING
        } ?: RemoteIncidentOperation(newId(), actor, deliveryId, cleanNote, clock()).also {
            updateAccount(row.copy(incidentOperations = row.incidentOperations + it))
        }
        // A scope change makes the local delivery list stale, so a full snapshot refresh follows.
        if (sendIncident(pending)) fetchSnapshotLocked()
    }

    // Returns true when the server reports that the delivery left this driver's scope.
    private suspend fun sendIncident(operation: RemoteIncidentOperation): Boolean {
        val active = requireCredential()
        // The operation must belong to the credential that is active now; if the driver has
        // changed, this aborts before any network call.
        require(active.driverId == operation.driverId)
        return try {
            val response = call("POST", "/deliveries/${safeId(operation.deliveryId)}/incidents", active.token, JSONObject().put("operationId", operation.id).put("note", operation.note))
            // The echoed operationId must match the one sent, otherwise the response is rejected
            // before any local state changes.
            require(RemoteCodec.id(response, "operationId") == operation.id)
            if (response.opt("scopeChanged") == true) {
                require(response.optString("status") == "COMPLETED")
                val current = account()
                val deliveries = current.deliveries.filterNot { it.id == operation.deliveryId }
                val operations = current.incidentOperations.map { item -> if (item.id == operation.id) item.copy(status = OperationStatus.COMPLETED) else item }
                updateAccount(current.copy(deliveries = deliveries, incidentOperations = operations, completedResults = current.completedResults + (operation.id to completedAck(operation.id, operation.deliveryId, scopeChanged = true))))
                emit(null, online = true)
                true
            } else {
                val incident = RemoteCodec.incident(response.getJSONObject("incident"), active.driverId)
                require(incident.deliveryId == operation.deliveryId && incident.note == operation.note)
                val current = account()
                // associateBy keeps the last entry for each id, so a resent incident replaces the
                // earlier copy instead of duplicating it.
                val incidents = (current.incidents + incident).associateBy { it.id }.values.toList()
                val operations = current.incidentOperations.map { item -> if (item.id == operation.id) item.copy(status = OperationStatus.COMPLETED) else item }
                updateAccount(current.copy(incidents = incidents, incidentOperations = operations, completedResults = current.completedResults + (operation.id to completedAck(operation.id, operation.deliveryId))))
                emit(null, online = true)
                false
            }
        } catch (failure: ApiFailure) {
            // Only non-transient, non-401 errors mark the operation FAILED with the server
            // message, and the failure is rethrown in every case.
            if (!failure.transient && failure.status != 401) {
                val current = account()
                updateAccount(current.copy(incidentOperations = account().incidentOperations.map { item ->
                    if (item.id == operation.id) item.copy(status = OperationStatus.FAILED, error = failure.message) else item
                }))
            }
            throw failure
        }
    }

    /*
     * Coordinates a driver's GPS tracking shift with a remote API: it starts a session, publishes
     * fresh positions and ends the session, keeping the tracking record in the account state. Each
     * public suspend method runs its work inside guarded, and the private helpers ending in Locked are
     * called only from within those blocks. Operation ids are stored in the tracking record before the
     * request goes out, so a retry sends the same id. A stop that is requested while another start is
     * queued first closes the old session and then installs the queued start.
     */
    // Returns true once tracking is ready through a new server session, a reused unexpired one or
    // the local fallback. It stays false if the block stops before any of the ready assignments.
    suspend fun startTrackingShift(driverId: String): Boolean {
        // Set once tracking is prepared, either with the server or locally.
        var ready = false
        guarded(gps = true) {
            requireTrackingActor(driverId)
            if (internetStatus() == InternetConnectionStatus.OFFLINE) {
                prepareLocalTrackingLocked()
                ready = true
                return@guarded
            }
            try {
                // A stop left pending from before is completed, and any queued next start is
                // installed, before this start is evaluated.
                if (account().tracking.stopRequested) closeThenPrepareNextTrackingLocked()
                val currentTracking = account().tracking
                // An unexpired session is reused without a request. For example, expiresAt at now
                // + 1000 ms reuses the session.
                if (currentTracking.sessionId != null && currentTracking.expiresAt > clock()) {
                    emit(gpsError = null)
                    ready = true
                    return@guarded
                }
                // With no start id, a fresh record is created. An expired session keeps its
                // startOperationId but gets a new lease id and loses its session data, so the
                // server sees a new operation.
                if (currentTracking.startOperationId == null) {
                    updateTracking(RemoteTracking(startOperationId = newId(), captureNotBefore = clock()))
                } else if (currentTracking.sessionId != null) {
                    updateTracking(
                        currentTracking.copy(
                            leaseStartOperationId = newId(),
                            sessionId = null,
                            expiresAt = 0L,
                        ),
                    )
                }
                reconcileStart()
                emit(gpsError = null)
            } catch (exception: ApiFailure) {
                // Only no response or a 5xx falls back to local tracking. 408, 429 and other 4xx
                // failures are rethrown even though they count as transient.
                if (exception.status == 0 || exception.status >= 500) {
                    requireTrackingActor(driverId)
                    prepareLocalTrackingLocked()
                } else {
                    throw exception
                }
            }
            ready = true
        }
        return ready
    }

    // If a stop is pending, this queues a next start id. If nothing has started, it creates a
    // start. Otherwise the record is left unchanged, and the notice is still emitted with online
    // false.
    private fun prepareLocalTrackingLocked() {
        val currentTracking = account().tracking
        if (currentTracking.stopRequested && currentTracking.nextStartOperationId == null) {
            updateTracking(
                currentTracking.copy(
                    nextStartOperationId = newId(),
                    nextCaptureNotBefore = clock(),
                ),
            )
        } else if (!currentTracking.stopRequested && currentTracking.startOperationId == null) {
            updateTracking(RemoteTracking(startOperationId = newId(), captureNotBefore = clock()))
        }
        emit(
            gpsError = "GPS local activo. No se está enviando ubicación al restaurante; se reintentará con conexión y una medición reciente.",
            online = false,
        )
    }

    // The lease id takes priority over the original start id, so a renewed lease never reuses the
    // first start's operation.
    private suspend fun reconcileStart() {
        val credential = requireCredential()
        val tracking = account().tracking
        val operation = tracking.leaseStartOperationId
            ?: tracking.startOperationId
            ?: fail("TRACKING_NOT_STARTED", "Inicia el turno para compartir ubicación.")
        val body = JSONObject()
            .put("operationId", operation)
            .put("deviceId", requireStore().installationId)
        val response = call("POST", "/me/availability/start", credential.token, body)
        val sessionId = RemoteCodec.id(response, "trackingSessionId")
        val expiresAt = RemoteCodec.time(response, "expiresAt")
        // Data from the last publish is cleared because it belonged to the previous session.
        updateTracking(
            tracking.copy(
                sessionId = sessionId,
                expiresAt = expiresAt,
                pending = null,
                lastAcceptedCaptureAt = null,
                lastAcceptedAt = null,
                lastAcceptedAccuracyMeters = null,
            ),
        )
        // The expired session has already been stored when this fails. A session that is already
        // expired is accepted without failure only while a stop is pending.
        if (expiresAt <= clock() && !tracking.stopRequested) fail("TRACKING_EXPIRED", "La sesión GPS ya caducó. Inicia el turno de nuevo.")
    }

    // The default scope is read when the call is made. If the scope changes before guarded runs
    // the block, the publish is dropped.
    suspend fun publishLocation(
        driverId: String,
        location: LiveLocationState,
        expectedTrackingScopeId: String? = state.value.trackingScopeId,
    ) = guarded(gps = true) {
        if (state.value.trackingScopeId != expectedTrackingScopeId) return@guarded
        requireTrackingActor(driverId)
        if (internetStatus() == InternetConnectionStatus.OFFLINE) return@guarded
        publishLocationLocked(expectedTrackingScopeId, driverId, location)
    }

    private suspend fun publishLocationLocked(
        expectedTrackingScopeId: String?,
        driverId: String,
        location: LiveLocationState
    ) {
        val trackedScopeId = expectedTrackingScopeId ?: return
        // Ignore a call scheduled for a driver or tracking scope that is no longer current.
        if ((state.value.driver?.id != driverId || state.value.trackingScopeId != trackedScopeId)) return
        requireTrackingActor(driverId)
        if (!location.isTracking || location.driverId != driverId) {
            fail("WRONG_GPS_ACTOR", "GPS detenido o perteneciente a otra cuenta; no se envió ubicación.")
        }
        val capturedAt = location.updatedAt ?: fail(
            "GPS_NO_FIX",
            "Esperando una ubicación nueva para enviarla al restaurante."
        )
        val latitude = location.latitude ?: fail("GPS_NO_FIX", "Esperando ubicación.")
        val longitude = location.longitude ?: fail("GPS_NO_FIX", "Esperando ubicación.")
        val accuracyMeters = location.accuracyMeters ?: fail(
            "GPS_NO_FIX",
            "La ubicación no indica precisión."
        )
        // Throws IllegalArgumentException for coordinates out of range, non-finite values or
        // non-positive accuracy.
        require(
            latitude.isFinite() &&
                latitude in -90.0..90.0 &&
                longitude.isFinite() &&
                longitude in -180.0..180.0 &&
                accuracyMeters.isFinite() &&
                accuracyMeters > 0f
        )
        val now = clock()
        // A fix must not be in the future or more than 60 s old, e.g. now 100_000 and capturedAt
        // 30_000 gives 70_000 and fails.
        if (capturedAt < 0 || capturedAt > now || now - capturedAt > 60_000L) {
            fail("GPS_STALE", "La ubicación es antigua o tiene hora incorrecta; no se reenvió como actual.")
        }
        var tracking = account().tracking
        // Fixes older than the start boundary of the current shift, or of the queued next one, are
        // rejected.
        if (capturedAt < if (tracking.nextStartOperationId != null) {
                tracking.nextCaptureNotBefore
            } else {
                tracking.captureNotBefore
            }
        ) {
            fail(
                "GPS_PREVIOUS_SHIFT",
                "Esperando una medición nueva de este turno; no se reenvió una posición anterior."
            )
        }
        // A stop with a queued next start is closed first, then tracking is reread.
        if (tracking.stopRequested && tracking.nextStartOperationId != null) {
            closeThenPrepareNextTrackingLocked()
            tracking = account().tracking
        }
        if (tracking.stopRequested || tracking.startOperationId == null) {
            fail(
                "TRACKING_EXPIRED",
                "GPS local activo, pero el turno del servidor necesita iniciarse de nuevo."
            )
        }
        // A missing or expired session gets a fresh start id and is reconciled before sending.
        if (tracking.sessionId == null || tracking.expiresAt <= now) {
            if (tracking.sessionId != null) {
                updateTracking(
                    tracking.copy(
                        startOperationId = newId(),
                        sessionId = null,
                        expiresAt = 0L,
                        pending = null,
                        endOperationId = null
                    )
                )
            }
            reconcileStart()
            tracking = account().tracking
        }
        // Age is checked again because reconciling the start can take time.
        val sendTime = clock()
        if (capturedAt > sendTime || sendTime - capturedAt > 60_000L) {
            fail(
                "GPS_STALE",
                "La ubicación dejó de ser reciente mientras se recuperaba la conexión; esperando una medición nueva."
            )
        }
        // Resend the same pending upload when the fix has not changed, so the server can deduplicate it.
        val upload = tracking.pending?.takeIf {
            it.capturedAt == capturedAt &&
                it.latitude == latitude &&
                it.longitude == longitude &&
                it.accuracyMeters == accuracyMeters.toDouble()
        } ?: run {
            // addExact throws on Long overflow, and the sequence must also stay within Int range.
            val sequence = Math.addExact(tracking.sequence, 1L)
            if (sequence > Int.MAX_VALUE.toLong()) {
                fail("TRACKING_SEQUENCE", "Reinicia el turno GPS antes de continuar.")
            }
            TrackingUpload(
                operationId = newId(),
                sequence = sequence,
                capturedAt = capturedAt,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters.toDouble(),
                ageAtSendMillis = sendTime - capturedAt
            ).also { updateTracking(tracking.copy(sequence = sequence, pending = it)) }
        }
        val body = JSONObject()
            .put("operationId", upload.operationId)
            .put("trackingSessionId", tracking.sessionId)
            .put("sequence", upload.sequence)
            .put("capturedAt", Instant.ofEpochMilli(upload.capturedAt).toString())
            .put("ageAtSendMillis", upload.ageAtSendMillis)
            .put("latitude", upload.latitude)
            .put("longitude", upload.longitude)
            .put("accuracyMeters", upload.accuracyMeters)
        try {
            val accessToken = requireCredential().token
            val response = call("POST", "/me/location", accessToken, body)
            // The response must echo this upload's operation, session and sequence.
            require(
                RemoteCodec.id(response, "operationId") == upload.operationId &&
                    RemoteCodec.id(response, "trackingSessionId") == tracking.sessionId &&
                    RemoteCodec.exactLong(response, "sequence") == upload.sequence
            )
            val disposition = response.getString("disposition")
            require(disposition == "accepted" || disposition == "discarded_stale")
            require(RemoteCodec.exactLong(response, "capturedAt") == upload.capturedAt)
            val expiresAt = if (response.has("expiresAt")) {
                RemoteCodec.time(response, "expiresAt")
            } else {
                tracking.expiresAt
            }
            // Tracking is reread because it may have changed during the request.
            val current = account().tracking
            val accepted = disposition == "accepted"
            updateTracking(
                current.copy(
                    expiresAt = expiresAt,
                    pending = null,
                    lastAcceptedCaptureAt = if (accepted) upload.capturedAt else null,
                    lastAcceptedAt = if (accepted) clock() else null,
                    lastAcceptedAccuracyMeters = if (accepted) upload.accuracyMeters else null
                )
            )
            emit(
                gpsError = if (disposition == "discarded_stale") {
                    "El servidor descartó una ubicación antigua; esperando una medición nueva."
                } else {
                    null
                }
            )
        } catch (failure: ApiFailure) {
            // On 410, expiresAt 0 sends the next publish through the restart path and drops the
            // pending upload.
            if (failure.status == 410) {
                updateTracking(
                    account().tracking.copy(
                        expiresAt = 0L,
                        pending = null
                    )
                )
            }
            // Other failures keep pending, so a retry resends the same upload.
            throw failure
        }
    }

    suspend fun endTrackingShift(
        driverId: String,
        expectedTrackingScopeId: String? = state.value.trackingScopeId,
    ) = guarded(gps = true) {
        if (state.value.trackingScopeId != expectedTrackingScopeId) return@guarded
        endTrackingShiftLocked(expectedTrackingScopeId, driverId)
    }

    private suspend fun endTrackingShiftLocked(
        expectedTrackingScopeId: String?,
        driverId: String
    ) {
        val trackedScopeId = expectedTrackingScopeId ?: return
        // Drop the call if the driver or tracking scope changed since it was scheduled.
        if ((state.value.driver?.id != driverId || state.value.trackingScopeId != trackedScopeId)) return
        requireTrackingActor(driverId)
        val account = account()
        val tracking = account.tracking
        // Nothing was started on the server, so there is no shift to close.
        if (tracking.startOperationId == null && tracking.sessionId == null) return
        // Reuse an existing endOperationId so a retried end repeats the same operation.
        updateTracking(
            tracking.copy(
                pending = null,
                endOperationId = tracking.endOperationId ?: newId(),
                stopRequested = true,
                nextStartOperationId = null,
                nextCaptureNotBefore = 0L
            )
        )
        endTrackingLocked()
        emit(gpsError = null)
    }

    // A start that has an id but no session is reconciled first, so that the server has a session
    // to end.
    private suspend fun endTrackingLocked(afterStop: RemoteTracking = RemoteTracking()) {
        if (account().tracking.sessionId == null && account().tracking.startOperationId != null) {
            reconcileStart()
        }
        val tracking = account().tracking
        if (tracking.sessionId == null) {
            updateTracking(afterStop)
            return
        }
        // A retry reuses the stored endOperationId. On the first attempt, the new id and
        // stopRequested are saved before the request.
        val operation = tracking.endOperationId ?: newId().also {
            updateTracking(tracking.copy(endOperationId = it, stopRequested = true))
        }
        try {
            val body = JSONObject()
                .put("operationId", operation)
                .put("trackingSessionId", tracking.sessionId)
            call("POST", "/me/availability/end", requireCredential().token, body)
        } catch (exception: ApiFailure) {
            // 410 is treated as a session that has already ended, so afterStop is still applied.
            if (exception.status != 410) throw exception
        }
        updateTracking(afterStop)
    }

    // A queued next start becomes the record installed after the stop, keeping the
    // captureNotBefore it was queued with.
    private suspend fun closeThenPrepareNextTrackingLocked() {
        val previous = account().tracking
        val next = previous.nextStartOperationId?.let { operation ->
            RemoteTracking(startOperationId = operation, captureNotBefore = previous.nextCaptureNotBefore)
        }
        endTrackingLocked(next ?: RemoteTracking())
    }

    /*
     * Wraps a remote delivery API so that account state is read, called and committed one operation at
     * a time. Operations run through guarded, which switches to the IO dispatcher, holds the mutex,
     * and turns transport, HTTP and validation failures into emitted error state plus a
     * DomainException; GPS uploads only report those failures. Requests go through call, which checks
     * connectivity, maps non-2xx replies to ApiFailure and decodes the body. Results are folded into
     * the per-driver account map and persisted by commit. The credential and store are mutable and are
     * checked on every access.
     */
    private fun requireStore(): RemoteStore {
        val current = store
        if (current == null) {
            fail(
                code = "NOT_INITIALIZED",
                message = "Prepara el acceso al restaurante antes de continuar.",
            )
        }
        return current
    }

    private fun requireCredential(): RemoteCredential {
        val current = credential
        if (current == null) {
            fail(code = "AUTH_REQUIRED", message = "Inicia sesión con tu cuenta de motorista.")
        }
        // An expiry equal to the current clock value already counts as expired, and the local
        // session is cleared before the failure is raised.
        if (current.expiresAt <= clock()) {
            clearLocalSession()
            fail(
                code = "SESSION_EXPIRED",
                message = "La sesión caduc\u00f3. Inicia sesión de nuevo para confirmar tus pendientes.",
            )
        }
        // The store must belong to the same driver as the credential. A mismatch throws
        // IllegalArgumentException, which guarded reports as REMOTE_DATA_INVALID.
        require(requireStore().currentDriverId == current.driverId)
        return current
    }

    /**
     * A token of 15 characters fails, and so does one containing a space, since space sits just
     * below '!' in ASCII. The driver id is further checked by safeId.
     */
    private fun validateCredential(value: RemoteCredential) {
        // Tokens must be 16..4096 printable ASCII characters without spaces.
        require(value.token.length in 16..4096 && value.token.all { it in '!'..'~' })
        safeId(value.driverId)
    }

    /**
     * Runs before every request, so a device known to be offline fails fast with status 0, which
     * guarded treats as a network failure and reports with online false.
     */
    private fun requireInternetConnection() {
        if (internetStatus() == InternetConnectionStatus.OFFLINE) {
            throw ApiFailure(
                status = 0,
                code = "NETWORK_UNAVAILABLE",
                message = OFFLINE_MESSAGE,
            )
        }
    }

    private suspend fun call(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
    ): JSONObject {
        requireInternetConnection()
        // An IOException is rechecked against the current connection status so the message
        // separates no network from a network without a route. Every variant keeps status 0 and
        // code NETWORK_UNAVAILABLE.
        val response = try {
            transport.request(method, path, token, body?.toString())
        } catch (error: IOException) {
            val message = when (internetStatus()) {
                InternetConnectionStatus.OFFLINE -> OFFLINE_MESSAGE
                InternetConnectionStatus.UNVALIDATED ->
                    "No se pudo acceder al restaurante. Comprueba que tu Wi-Fi o tus datos móviles tengan Internet."
                else ->
                    "No se pudo conectar con el restaurante. Revisa la conexión o vuelve a intentarlo."
            }
            throw ApiFailure(status = 0, code = "NETWORK_UNAVAILABLE", message = message)
        }
        // If the error body cannot be parsed it falls back to an empty object, so the HTTP status
        // still produces an ApiFailure. The server code is kept only if it has 1 to 80 uppercase
        // letters, digits or underscores: {"code":"RATE_LIMIT"} stays, while {"code":"not found"}
        // becomes REMOTE_REQUEST_FAILED.
        if (response.status !in 200..299) {
            val payload = try {
                RemoteCodec.payload(response.body)
            } catch (error: Exception) {
                JSONObject()
            }
            val code = payload.optString("code").takeIf { it.matches(Regex("[A-Z0-9_]{1,80}")) }
                ?: "REMOTE_REQUEST_FAILED"
            // "error" is preferred over "message", and only string values count. The text is cut
            // to 300 characters. Without one, a 401 gets the session text and any other status
            // quotes its code, for example HTTP 503.
            val message = payload.opt("error") as? String ?: payload.opt("message") as? String
            throw ApiFailure(
                status = response.status,
                code = code,
                message = message?.take(300)
                    ?: if (response.status == 401) {
                        "La sesi\u00f3n caduc\u00f3 o fue revocada. Inicia sesión de nuevo."
                    } else {
                        "El restaurante no pudo confirmar la solicitud (HTTP ${response.status})."
                    },
            )
        }
        // A 2xx reply whose body cannot be decoded becomes INVALID_RESPONSE with status 0, so
        // guarded reports it like a network failure with online false.
        return try {
            RemoteCodec.payload(response.body)
        } catch (error: Exception) {
            throw ApiFailure(
                status = 0,
                code = "INVALID_RESPONSE",
                message = "La API devolvió una respuesta no v\u00e1lida. La operación sigue sin confirmar.",
            )
        }
    }

    /**
     * The catch order matters: cancellation is rethrown untouched so it never becomes an error
     * message, and ApiFailure is caught before the general Exception branch. Non-GPS failures emit
     * an error and rethrow as DomainException, while GPS failures only emit a message and return
     * normally.
     */
    private suspend fun guarded(gps: Boolean = false, block: suspend () -> Unit) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                try {
                    block()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: ApiFailure) {
                    // A 401 from any call clears the local session, GPS uploads included.
                    if (error.status == 401) clearLocalSession()
                    if (gps) {
                        // GPS uploads only report the failure; the deliveries stay usable.
                        emit(gpsError = error.message, online = error.status != 0 && state.value.isOnline)
                    } else {
                        // online is false only for status 0, meaning connectivity or decoding
                        // failures. Any HTTP error status keeps the current data.
                        emit(error = error.message, online = error.status != 0)
                        throw DomainException(code = error.code, message = error.message)
                    }
                } catch (error: DomainException) {
                    if (gps) {
                        emit(gpsError = error.message)
                    } else {
                        emit(error = error.message)
                        throw error
                    }
                } catch (error: Exception) {
                    val message = if (gps) {
                        "No se pudo confirmar el GPS con el restaurante. Las entregas siguen disponibles; reintenta el turno."
                    } else {
                        "No se pudo validar o guardar la respuesta. Los cambios sin confirmar se conservan para reintentar."
                    }
                    if (gps) {
                        emit(gpsError = message)
                    } else {
                        emit(error = message)
                        throw DomainException(code = "REMOTE_DATA_INVALID", message = message)
                    }
                }
            }
        }
    }

    /**
     * The driver in the update must match the credential, and reading the credential also rechecks
     * expiry. The previous delivery list is captured before commit, so navigationCache.retain runs
     * only when the deliveries differ by equality.
     */
    private fun updateAccount(updated: RemoteAccount) {
        require(updated.driver.id == requireCredential().driverId)
        val previousDeliveries = requireStore().accounts[updated.driver.id]?.deliveries
        commit(
            requireStore().copy(
                accounts = requireStore().accounts + (updated.driver.id to updated),
            ),
        )
        if (previousDeliveries != updated.deliveries) {
            navigationCache.retain(updated.driver.id, updated.deliveries)
        }
    }

    /**
     * Replaces only the tracking of the cached account. It fails with ACCOUNT_CACHE_MISSING
     * through account when the driver has no entry.
     */
    private fun updateTracking(tracking: RemoteTracking) =
        updateAccount(account().copy(tracking = tracking))

    private fun account(): RemoteAccount =
        requireStore().accounts[requireCredential().driverId] ?: fail(
            code = "ACCOUNT_CACHE_MISSING",
            message = "La cuenta necesita actualizar sus entregas.",
        )

    /**
     * The snapshot is written before the in-memory store is replaced, so if the write throws, both
     * the store and the emitted state stay at their previous values.
     */
    private fun commit(value: RemoteStore) {
        snapshots.write(RemoteCodec.encode(value))
        store = value
        emit()
    }

    /*
     * Keeps each driver's deliveries, pending operations, cash, incidents and tracking data in a JSON
     * snapshot, and publishes the signed-in account's view as a StateFlow. One lazily built instance
     * reads the snapshot in initialize and starts with no credential, so emit hides all
     * account data until a matching, unexpired credential is set. Logging out clears the route cache
     * and tokens, marks any open tracking session to close with its own end operation, writes the
     * snapshot and then emits.
     */
    // The outer finally drops the credential and rewrites the store even if tokens.clear throws,
    // and the inner finally still updates memory and emits if the snapshot write fails.
    private fun clearLocalSession() {
        store?.currentDriverId?.let(navigationCache::removeActor)
        try {
            tokens.clear()
        } finally {
            credential = null
            val current = store
            if (current != null) {
                val id = current.currentDriverId
                val account = id?.let { current.accounts[it] }
                val closing = account?.tracking
                // Tracking counts as open when either sessionId or startOperationId is set; an
                // existing endOperationId is reused, so logging out twice keeps one end operation
                // id.
                val accounts = if (
                    account != null && closing != null &&
                    (closing.sessionId != null || closing.startOperationId != null)
                ) {
                    // El seguimiento abierto queda marcado para cerrarse con su propia operación.
                    current.accounts + (
                        account.driver.id to account.copy(
                            tracking = closing.copy(
                                stopRequested = true,
                                endOperationId = closing.endOperationId ?: newId()
                            )
                        )
                        )
                } else {
                    current.accounts
                }
                // Only currentDriverId is cleared, so the account's cached data stays in the
                // snapshot while emit stops showing it.
                val changed = current.copy(currentDriverId = null, accounts = accounts)
                try {
                    snapshots.write(RemoteCodec.encode(changed))
                } finally {
                    store = changed
                    emit()
                }
            }
        }
    }
    // Throws DomainException WRONG_GPS_ACTOR when the given driver differs from the credential's
    // driver.
    private fun requireTrackingActor(driverId: String) {
        if (driverId != requireCredential().driverId) {
            fail("WRONG_GPS_ACTOR", "El GPS pertenece a otra cuenta; no se envió ubicación.")
        }
    }

    // Omitted arguments keep the current error, gpsError and online flag, so a bare emit()
    // refreshes only the account data.
    private fun emit(
        error: String? = state.value.error,
        gpsError: String? = state.value.gpsError,
        online: Boolean = state.value.isOnline
    ) {
        // Expiry is strict: with expiresAt 1000 and clock() 1000 the credential is ignored, and
        // the state shows no driver and empty lists even though the account stays cached.
        val activeCredential = credential?.takeIf { it.expiresAt > clock() && it.driverId == store?.currentDriverId }
        val account = activeCredential?.let { store?.accounts?.get(it.driverId) }
        /**
         * emit treats the session as active only when stopRequested is false, nextStartOperationId is
         * null, sessionId is set, expiresAt is still ahead and there is no gpsError.
         */
        // A non-null gpsError, a stop request or a pending restart hides the last accepted fix
        // fields below.
        val activeTracking = account?.tracking?.takeIf {
            !it.stopRequested &&
                it.nextStartOperationId == null &&
                it.sessionId != null &&
                it.expiresAt > clock() &&
                gpsError == null
        }
        mutableState.value = RemoteDeliveryState(
            driver = account?.driver,
            deliveries = account?.deliveries.orEmpty(),
            pendingOperations = account?.operations.orEmpty().filterNot { it.status == OperationStatus.COMPLETED },
            cashMovements = account?.cash.orEmpty(),
            incidents = account?.incidents.orEmpty(),
            pendingIncidents = account?.incidentOperations.orEmpty().filterNot {
                it.status == OperationStatus.COMPLETED
            },
            error = error,
            gpsError = gpsError,
            lastSyncAt = account?.lastSyncAt,
            authenticated = account != null,
            trackingScopeId = account?.tracking?.let { it.nextStartOperationId ?: it.startOperationId },
            isOnline = online,
            confirmedGpsCapturedAt = activeTracking?.lastAcceptedCaptureAt,
            confirmedGpsAt = activeTracking?.lastAcceptedAt,
            confirmedGpsAccuracyMeters = activeTracking?.lastAcceptedAccuracyMeters
        )
    }

    // Accepts 1 to 128 letters, digits, underscores or hyphens, so "" or "a/b" fails with
    // INVALID_ID and a valid value is returned unchanged.
    private fun safeId(value: String): String {
        if (!value.matches(Regex("[A-Za-z0-9_-]{1,128}"))) {
            fail("INVALID_ID", "El identificador de la entrega no es válido.")
        }
        return value
    }

    // Produces e.g.
    // {"operationId":"op1","deliveryId":"d1","status":"COMPLETED","scopeChanged":false,"version":3},
    // with version left out when it is null.
    private fun completedAck(
        operationId: String,
        deliveryId: String,
        version: Int? = null,
        scopeChanged: Boolean = false
    ): String = JSONObject()
        .put("operationId", operationId)
        .put("deliveryId", deliveryId)
        .put("status", "COMPLETED")
        .put("scopeChanged", scopeChanged).apply {
            if (version != null) put("version", version)
        }.toString()

    // Returning Nothing lets callers use fail where a value is expected, as in the checks that end
    // with a throw.
    private fun fail(code: String, message: String): Nothing = throw DomainException(code, message)

    companion object {
        const val BASE_URL = "https://api.example/api/delivery/v1"
        private const val OFFLINE_MESSAGE =
            "Sin conexión a Internet. Conecta Wi-Fi o activa datos móviles y vuelve a intentarlo."

        /**
         * Double-checked locking: the volatile read avoids locking once built, and the second null
         * check inside synchronized stops two threads from building separate instances.
         */
        @Volatile
        private var instance: RemoteDeliveryRepository? = null

        /**
         * The first caller's context decides the files and stores; later calls return the same
         * instance and ignore their context, and only the application context is kept.
         */
        fun create(context: Context): RemoteDeliveryRepository =
            instance ?: synchronized(this) {
                instance ?: run {
                    RemoteDeliveryRepository(
                        transport = CanonicalDeliveryTransport(),
                        snapshots = AtomicRemoteSnapshot(
                            File(context.applicationContext.noBackupFilesDir, "delivery-remote-v1.json")
                        ),
                        tokens = KeystoreRemoteTokenStore(context.applicationContext),
                        applicationPackage = context.applicationContext.packageName,
                        internetStatus = {
                            (context.applicationContext as? BandiApplication)
                                ?.internetConnection
                                ?.state
                                ?.value
                        },
                        navigationCache = AtomicNavigationRouteCache(
                            File(context.applicationContext.noBackupFilesDir, "delivery-navigation-v1.json")
                        )
                    ).also { instance = it }
                }
            }
    }
}
