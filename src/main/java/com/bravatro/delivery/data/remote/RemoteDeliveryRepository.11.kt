/*
 * Keeps each driver's deliveries, pending operations, cash, incidents and tracking data in a JSON
 * snapshot, and publishes the signed-in account's view as a StateFlow. One lazily built instance
 * reads the snapshot when it is constructed and starts with no credential, so emit hides all
 * account data until a matching, unexpired credential is set. Logging out clears the route cache
 * and tokens, marks any open tracking session to close with its own end operation, writes the
 * snapshot and then emits. Navigation cache entries serialize routes, but only available ones can
 * be read back.
 */
package com.bravatro.delivery.data.remote

import android.content.Context
import com.bravatro.delivery.BandiApplication
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.data.CashMovement
import com.bravatro.delivery.data.Incident
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.data.PendingOperation
import com.bravatro.delivery.network.InternetConnectionStatus
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

data class RemoteLoginResult(
    val changePasswordRequired: Boolean,
    val expiresAt: Long
)

/**
 * Ties a pending operation to its incident, to whether it also completes the delivery, and to a
 * refusal charge in cents; status reads through to the operation, which emit uses to hide
 * completed ones.
 */
data class RemoteIncidentOperation(
    val operation: PendingOperation,
    val incident: Incident,
    val completeDelivery: Boolean,
    val refusalChargeCents: Int
) {
    val status: OperationStatus get() = operation.status
}

/**
 * Defaults describe the signed-out view that emit produces when no valid credential matches the
 * current driver; isOnline defaults to true.
 */
data class RemoteDeliveryState(
    val driver: Driver? = null,
    val deliveries: List<Delivery> = emptyList(),
    val pending: List<PendingOperation> = emptyList(),
    val cash: List<CashMovement> = emptyList(),
    val incidents: List<Incident> = emptyList(),
    val incidentOperations: List<RemoteIncidentOperation> = emptyList(),
    val error: String? = null,
    val gpsError: String? = null,
    val lastSyncAt: Long? = null,
    val hasAccountCache: Boolean = false,
    val activeSessionId: String? = null,
    val isOnline: Boolean = true,
    val lastAcceptedCaptureAt: Long? = null,
    val lastAcceptedAt: Long? = null,
    val lastAcceptedAccuracyMeters: Double? = null
)

sealed interface RemoteNavigationState {
    data class Available(
        val itinerary: RemoteNavigationItinerary,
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

/** Datos persistentes que necesita este repositorio. */
private data class RemoteStore(
    val version: Int = 1,
    val currentDriverId: String? = null,
    val accounts: Map<String, RemoteAccount> = emptyMap()
)

/**
 * Stored per driver in RemoteStore.accounts under driver.id, which is also the key
 * clearLocalSession rewrites.
 */
private data class RemoteAccount(
    val driver: Driver,
    val tracking: RemoteTracking = RemoteTracking(),
    val deliveries: List<Delivery> = emptyList(),
    val operations: List<PendingOperation> = emptyList(),
    val cash: List<CashMovement> = emptyList(),
    val incidents: List<Incident> = emptyList(),
    val incidentOperations: List<RemoteIncidentOperation> = emptyList(),
    val lastSyncAt: Long? = null,
    val navigationRoutes: Map<String, RemoteNavigationState> = emptyMap()
)

/**
 * emit treats the session as active only when stopRequested is false, nextStartOperationId is
 * null, sessionId is set, expiresAt is still ahead and there is no gpsError.
 */
private data class RemoteTracking(
    val sessionId: String? = null,
    val pingCounter: Int = 0,
    val stopRequested: Boolean = false,
    val expiresAt: Long = 0L,
    val loginEpoch: Int = 0,
    val startOperationId: String? = null,
    val nextStartOperationId: String? = null,
    val endOperationId: String? = null,
    val lastAcceptedCaptureAt: Long? = null,
    val lastAcceptedAt: Long? = null,
    val lastAcceptedAccuracyMeters: Double? = null
)

private data class RemoteCredential(
    val accessToken: String,
    val refreshToken: String,
    val driverId: String,
    val expiresAt: Long
)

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

private data class RemoteNavigationCacheEntry(
    val driverId: String,
    val deliveryId: String,
    val fingerprint: String,
    val state: RemoteNavigationState
) {
    fun toJson(): JSONObject {
        val payload = JSONObject()
            .put("driverId", driverId)
            .put("deliveryId", deliveryId)
            .put("fingerprint", fingerprint)
        when (val value = state) {
            is RemoteNavigationState.Available -> payload
                .put("kind", "available")
                .put("itinerary", value.itinerary.toJson())
                .put("stale", value.stale)
                .put("calculatedAtElapsedRealtime", value.calculatedAtElapsedRealtime)
            is RemoteNavigationState.Unavailable -> {
                // Las rutas no disponibles se guardan sin "kind" y no se vuelven a leer.
            }
        }
        return payload
    }

    companion object {
        /**
         * optString returns "" for a missing key, so the blank checks reject entries without ids
         * or fingerprint, and any malformed part returns null rather than throwing.
         */
        fun fromJson(value: JSONObject): RemoteNavigationCacheEntry? {
            val actor = value.optString("driverId")
            val delivery = value.optString("deliveryId")
            val digest = value.optString("fingerprint")
            if (
                actor.isBlank() || delivery.isBlank() || digest.isBlank() ||
                value.optString("kind") != "available"
            ) {
                return null
            }
            val itinerary = value.optJSONObject("itinerary")?.let(RemoteNavigationItinerary::fromJson)
                ?: return null
            // Present but negative drops the whole entry, for example -5 gives null, while an
            // absent key keeps the entry with a null time; a missing "stale" reads as false.
            val elapsed = if (value.has("calculatedAtElapsedRealtime")) {
                value.optLong("calculatedAtElapsedRealtime")
                    .takeIf { it >= 0 }
                    ?: return null
            } else {
                null
            }
            return RemoteNavigationCacheEntry(
                actor,
                delivery,
                digest,
                RemoteNavigationState.Available(
                    itinerary = itinerary,
                    stale = value.optBoolean("stale"),
                    calculatedAtElapsedRealtime = elapsed
                )
            )
        }
    }
}

private data class RemoteNavigationCacheFile(
    val version: Int,
    val accounts: Map<String, RemoteNavigationAccount>
)

private data class RemoteNavigationAccount(
    val loginEpoch: Int,
    val routes: Map<String, RemoteNavigationCacheEntry>
)

/**
 * Instances come only from create, and clock and newId keep their defaults there.
 */
internal class RemoteDeliveryRepository private constructor(
    private val transport: RemoteTransport,
    private val snapshots: RemoteSnapshotStore,
    private val tokens: RemoteTokenStore,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val packageName: String,
    private val connectionState: () -> InternetConnectionStatus?,
    private val navigationCache: NavigationRouteCache
) {
    private val mutableState = MutableStateFlow(RemoteDeliveryState())
    val state: StateFlow<RemoteDeliveryState> = mutableState

    // When the snapshot is absent or parseStore yields null, the repository starts from an empty
    // RemoteStore with no current driver.
    private var store: RemoteStore? = snapshots.read()?.let(::parseStore) ?: RemoteStore()
    private var credential: RemoteCredential? = null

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
        val token = credential?.takeIf { it.expiresAt > clock() && it.driverId == store?.currentDriverId }
        val account = token?.let { store?.accounts?.get(it.driverId) }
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
            pending = account?.operations.orEmpty().filterNot { it.status == OperationStatus.COMPLETED },
            cash = account?.cash.orEmpty(),
            incidents = account?.incidents.orEmpty(),
            incidentOperations = account?.incidentOperations.orEmpty().filterNot {
                it.status == OperationStatus.COMPLETED
            },
            error = error,
            gpsError = gpsError,
            lastSyncAt = account?.lastSyncAt,
            hasAccountCache = account != null,
            activeSessionId = account?.tracking?.let { it.nextStartOperationId ?: it.startOperationId },
            isOnline = online,
            lastAcceptedCaptureAt = activeTracking?.lastAcceptedCaptureAt,
            lastAcceptedAt = activeTracking?.lastAcceptedAt,
            lastAcceptedAccuracyMeters = activeTracking?.lastAcceptedAccuracyMeters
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

    private class ApiFailure(
        val status: Int,
        val code: String,
        override val message: String
    ) : Exception(message) {
        // Status 0, 408, 429 and any 5xx count as transient, so 503 is transient and 404 is not.
        val transient: Boolean get() = status == 0 || status == 408 || status == 429 || status >= 500
    }

    companion object {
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
                        packageName = context.applicationContext.packageName,
                        connectionState = {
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
