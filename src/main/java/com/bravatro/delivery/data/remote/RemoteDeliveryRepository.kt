/*
 * Keeps a driver's remote delivery session by restoring a stored snapshot and token at startup and
 * by logging in, and publishes the results through a read-only StateFlow. Both entry points run
 * through guarded. initialize returns at once when a store is already loaded, and login goes
 * through requireStore. A stored token is kept only when the snapshot's current driver and known
 * accounts match it. Otherwise the token is cleared, that driver's cached routes are removed and
 * the driver is unset, while accounts remain.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.network.InternetConnectionStatus
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class RemoteDeliveryRepository(
    private val transport: RemoteTransport,
    private val snapshots: RemoteSnapshotStore,
    private val tokens: RemoteTokenStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val applicationPackage: String = "com.bravatro.delivery.pilot",
    private val internetStatus: () -> InternetConnectionStatus = { InternetConnectionStatus(true) },
    private val navigationCache: NavigationRouteCache = NoNavigationRouteCache
) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(RemoteDeliveryState())
    val state: StateFlow<RemoteDeliveryState> = mutableState.asStateFlow()
    // Stays null until initialize loads a snapshot or creates a store.
    private var store: RemoteStore? = null
    private var credential: RemoteCredential? = null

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

    companion object {
        const val BASE_URL = "https://api.example/api/delivery/v1"
        private const val OFFLINE_MESSAGE =
            "Sin conexión a Internet. Conecta Wi-Fi o activa datos móviles y vuelve a intentarlo."

        @Volatile
        private var instance: RemoteDeliveryRepository? = null
    }
}
