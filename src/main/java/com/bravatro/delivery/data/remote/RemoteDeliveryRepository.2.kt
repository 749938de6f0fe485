/*
 * Runs the delivery backend calls for a signed-in driver, sharing one stored credential across
 * them. Logout runs on the IO dispatcher while holding the mutex, and the other operations run
 * inside guarded.
 */
package com.bravatro.delivery.data.remote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class RemoteDeliveryRepository(
    private val clock: () -> Long,
    private val applicationPackage: String,
) {
    /**
     * Null means there is no session. Logout checks expiresAt against the injected clock.
     */
    private var credential: RemoteCredential? = null
    private val mutex = Mutex()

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

}
