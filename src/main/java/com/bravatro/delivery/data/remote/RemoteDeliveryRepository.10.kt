/*
 * Wraps a remote delivery API so that account state is read, called and committed one operation at
 * a time. Operations run through guarded, which switches to the IO dispatcher, holds the mutex,
 * and turns transport, HTTP and validation failures into emitted error state plus a
 * DomainException; GPS uploads only report those failures. Requests go through call, which checks
 * connectivity, maps non-2xx replies to ApiFailure and decodes the body. Results are folded into
 * the per-driver account map and persisted by commit. The credential and store are mutable and are
 * checked on every access.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.network.InternetConnectionStatus
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class RemoteDeliveryRepository(
    private var credential: RemoteCredential?,
    private var store: RemoteStore?,
    private val transport: RemoteTransport,
    private val snapshots: RemoteSnapshotStore,
    private val clock: () -> Long,
    private val internetStatus: () -> InternetConnectionStatus,
    private val navigationCache: NavigationRouteCache,
) {
    /**
     * Serializes guarded blocks so that the read-modify-commit of the store in updateAccount never
     * interleaves with another operation. Mutex is not reentrant, so a guarded block must not call
     * guarded again.
     */
    private val mutex = Mutex()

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
     * guarded treats as a network failure and reports with keepData false.
     */
    private fun requireInternetConnection() {
        if (internetStatus() == InternetConnectionStatus.OFFLINE) {
            throw ApiFailure(
                status = 0,
                code = "NETWORK_UNAVAILABLE",
                message = "Sin conexión a Internet. Conecta Wi-Fi o activa datos móviles y vuelve a intentarlo.",
            )
        }
    }

    private suspend fun call(
        method: String,
        path: String,
        token: String,
        body: JSONObject? = null,
    ): JSONObject {
        requireInternetConnection()
        // An IOException is rechecked against the current connection status so the message
        // separates no network from a network without a route. Every variant keeps status 0 and
        // code NETWORK_UNAVAILABLE.
        val response = try {
            transport.request(method, path, token, body?.toString())
        } catch (error: IOException) {
            val networkState = internetStatus()
            val message = when (networkState) {
                InternetConnectionStatus.OFFLINE ->
                    "Sin conexión a Internet. Conecta Wi-Fi o activa datos móviles y vuelve a intentarlo."
                InternetConnectionStatus.NO_ROUTE ->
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
        // guarded reports it like a network failure with keepData false.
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
                        emit(message = error.message, keepData = error.status != 0 && state.value.isOnline)
                    } else {
                        // keepData is false only for status 0, meaning connectivity or decoding
                        // failures. Any HTTP error status keeps the current data.
                        emit(error = error.message, keepData = error.status != 0)
                        throw DomainException(code = error.code, message = error.message)
                    }
                } catch (error: DomainException) {
                    if (gps) {
                        emit(message = error.message)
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
                        emit(message = message)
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

    private class ApiFailure(val status: Int, val code: String, override val message: String) :
        Exception(message) {
        /**
         * Marks failures that may succeed on retry: status 0, 408, 429 and anything of 500 or
         * more. For example, 503 is transient while 401 and 404 are not.
         */
        val transient: Boolean
            get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

}
