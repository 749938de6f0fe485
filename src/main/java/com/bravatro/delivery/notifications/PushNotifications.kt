/*
 * Manages order push notifications for the signed-in driver. A collector on the remote delivery
 * state tracks which driver is active. Each change resets the configuration, clears shown
 * notifications and either refreshes the notification configuration or drops consent. Enabling
 * stores the driver as the consenting actor, initializes the default Firebase app from the fetched
 * configuration and registers the Firebase installation identifier with the repository. Two
 * counters guard asynchronous work. Generation is bumped by actor changes and user requests, and
 * valid compares it so stale coroutines discard their results. SessionGeneration and activeSession
 * decide whether receive may show an incoming order event. start must run first.
 */
package com.bravatro.delivery.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.work.WorkManager
import com.bravatro.delivery.data.remote.NotificationCodec
import com.bravatro.delivery.data.remote.NotificationConfiguration
import com.bravatro.delivery.data.remote.RemoteDeliveryRepository
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * isDemo is a function, so demo mode is re-read at every check rather than fixed at construction.
 */
class PushNotifications(
    private val context: Context,
    private val remote: RemoteDeliveryRepository,
    private val scope: CoroutineScope,
    private val isDemo: () -> Boolean,
) {
    /**
     * Holds the consent owner, the last enabled configuration, the actors with pending removals
     * and one set of seen event ids per actor.
     */
    private val prefs = context.getSharedPreferences("push-public-v1", Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(PushState())
    internal val state = mutableState.asStateFlow()
    /**
     * A coroutine captures this as its request and later compares it in valid. For example,
     * refresh captures 5; if a logout bumps it to 6 before the network returns, the refresh result
     * is dropped.
     */
    private val generation = AtomicLong()
    /**
     * Bumped when the actor changes, on enable and on disable. receive compares it before and
     * after its network refresh, so no notification is shown if the session was reset in between.
     */
    private val sessionGeneration = AtomicLong()
    /**
     * The driver whose session setup has finished. It is published last, so a waiting receive only
     * proceeds once consent and state match.
     */
    private val activeSession = MutableStateFlow<String?>(null)
    /**
     * Serializes preference edits with showing and clearing notifications, so a clear cannot
     * interleave with a show decision.
     */
    private val displayLock = Any()

    /**
     * A persistent set of actors whose remote unregistration is not yet confirmed. Each edit
     * copies the stored set, because a set returned by SharedPreferences must not be modified.
     * Each edit is a read-modify-write under displayLock with a synchronous commit, so concurrent
     * adds and removes do not lose each other.
     */
    private val pendingRemovals = object : PendingPushRemovals {
        override fun contains(actor: String) = synchronized(displayLock) {
            prefs.getStringSet("pendingRemovalActors", emptySet())
                ?.contains(actor) == true
        }

        override fun add(actor: String) = synchronized(displayLock) {
            val actors = prefs.getStringSet("pendingRemovalActors", emptySet())
                ?.toSet().orEmpty()
            prefs.edit().putStringSet("pendingRemovalActors", actors + actor)
                .commit()
            Unit
        }

        override fun remove(actor: String) = synchronized(displayLock) {
            val actors = prefs.getStringSet("pendingRemovalActors", emptySet())
                ?.toSet().orEmpty()
            prefs.edit().putStringSet("pendingRemovalActors", actors - actor)
                .commit()
            Unit
        }
    }
    /**
     * currentActor uses the same rule as the watcher: a driver id only when authenticated and not
     * in demo mode.
     */
    private val removal = PushRemovalCoordinator(
        pending = pendingRemovals,
        currentActor = {
            remote.state.value.driver?.id
                ?.takeIf { remote.state.value.authenticated && !isDemo() }
        },
        // A bound reference, so the function always calls this repository instance.
        removeRemote = remote::unregisterPushDevice,
    )
    /**
     * The latest configuration fetched for the current actor. It is reset to null on every actor
     * change, so enable is a no-op until refresh stores a new one.
     */
    @Volatile private var configuration: NotificationConfiguration? = null
    private var started = false
    /**
     * The unregister task started by disable. activate waits for it before registering again, and
     * registerFromWorker skips while it is running.
     */
    @Volatile private var deletingToken: Task<Void>? = null
    /**
     * The last actor value the watcher handled, used to ignore repeated emissions.
     */
    @Volatile private var actor: String? = null

    /**
     * Only the first call does anything. When a consent is stored outside demo mode, Firebase is
     * re-initialized from the saved configuration without waiting for the network.
     */
    fun start() {
        if (started) return
        started = true
        if (!isDemo() && prefs.getString("consentActor", null) != null) {
            try {
                prefs.getString("configuration", null)?.let {
                    initialize(NotificationCodec.read(JSONObject(it)))
                }
            } catch (_: Exception) {
                // An unreadable stored configuration is ignored.
            }
        }
        scope.launch {
            // Maps each delivery state to a driver id; isDemo is checked on every emission, not
            // once. Downstream sees null when unauthenticated, in demo mode, or when no driver is
            // present.
            remote.state.map { state ->
                state.driver?.id?.takeIf { state.authenticated && !isDemo() }
            }
                .distinctUntilChanged()
                .collect { value ->
                    if (actor == value) return@collect
                    val previous = actor
                    actor = value
                    // Both counters move together, so in-flight requests and pending receives for
                    // the previous actor become stale.
                    generation.incrementAndGet()
                    sessionGeneration.incrementAndGet()
                    configuration = null
                    // The previous driver's notifications are cleared.
                    synchronized(displayLock) { OrderNotifications.clear(context) }
                    if (value == null) {
                        // A cleared account can no longer own the stored consent, so drop it.
                        if (previous != null) {
                            prefs.edit().remove("consentActor").apply()
                        }
                        mutableState.value = PushState()
                    } else {
                        refresh()
                    }
                    // Publish the active session only after the state above has been updated.
                    activeSession.value = value
                }
        }
    }

    /**
     * Returns silently when there is no authenticated non-demo driver. Otherwise it marks the
     * state busy and checks the configuration in the background.
     */
    fun refresh() {
        val current = remote.state.value.driver?.id
            ?.takeIf { remote.state.value.authenticated && !isDemo() }
            ?: return
        val request = generation.incrementAndGet()
        mutableState.update { it.copy(busy = true, status = "Comprobando avisos de pedidos…") }
        scope.launch {
            var disableConfirmed = false
            try {
                // A removal left pending for this driver is retried, unless the driver has
                // consented again since. PENDING stops here and shows the disabled state.
                // CONFIRMED continues, but shows the disabled message once the configuration is
                // known.
                if (pendingRemovals.contains(current) &&
                    prefs.getString("consentActor", null) != current
                ) {
                    val retryResult = removal.retry(current)
                    if (!valid(current, request)) return@launch
                    if (retryResult == PushRemovalResult.PENDING) {
                        mutableState.value = disabledPushState(
                            retryResult,
                            available = configuration?.enabled == true,
                        )
                        return@launch
                    }
                    disableConfirmed = retryResult == PushRemovalResult.CONFIRMED
                }
                val configuration = remote.notificationConfiguration(current)
                if (!valid(current, request)) return@launch
                this@PushNotifications.configuration = configuration
                if (!configuration.enabled) {
                    mutableState.value = PushState(
                        status = "Los avisos todavía no están configurados en el restaurante. Puedes actualizar tus entregas desde la app.",
                    )
                    return@launch
                }
                // Only enabled configurations are saved. This lets start re-initialize Firebase
                // after a process restart.
                prefs.edit().putString(
                    "configuration",
                    JSONObject()
                        .put("enabled", true)
                        .put("projectId", configuration.projectId)
                        .put("applicationId", configuration.applicationId)
                        .put("apiKey", configuration.apiKey)
                        .put("gcmSenderId", configuration.gcmSenderId)
                        .toString(),
                ).apply()
                mutableState.value = if (disableConfirmed) {
                    disabledPushState(
                        PushRemovalResult.CONFIRMED,
                        available = true,
                    )
                } else {
                    PushState(
                        available = true,
                        status = "Puedes activar los avisos de nuevos pedidos y reasignaciones.",
                    )
                }
                // Activation resumes automatically when this driver already consented and the
                // system still allows notifications.
                if (
                    prefs.getString("consentActor", null) == current &&
                    OrderNotifications.allowed(context)
                ) {
                    activate(current, request, configuration)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (valid(current, request)) {
                    mutableState.value = PushState(
                        status = "No se pudo comprobar el servicio de avisos. Revisa la conexión y vuelve a comprobarlo.",
                    )
                }
            }
        }
    }

    /**
     * Needs both the actor set by the watcher and an enabled configuration from refresh; without
     * either it does nothing.
     */
    fun enable() {
        val current = actor
            ?: return
        val configuration = configuration?.takeIf { it.enabled }
            ?: return
        if (!OrderNotifications.allowed(context)) {
            mutableState.update {
                it.copy(
                    enabled = false,
                    status = "Permite las notificaciones de Bandi Delivery en los ajustes de Android para recibir avisos.",
                )
            }
            return
        }
        val request = generation.incrementAndGet()
        scope.launch {
            if (!valid(current, request)) return@launch
            // Consent is committed and the session published under displayLock, so receive never
            // sees one without the other.
            synchronized(displayLock) {
                prefs.edit()
                    .putString("consentActor", current)
                    .commit()
                sessionGeneration.incrementAndGet()
                activeSession.value = current
            }
            activate(current, request, configuration)
        }
    }

    /**
     * Validity and consent are checked both before and after the Firebase waits, because the user
     * may disable or switch accounts during them.
     */
    private suspend fun activate(
        current: String,
        request: Long,
        configuration: NotificationConfiguration,
    ) {
        try {
            if (
                !valid(current, request) ||
                prefs.getString("consentActor", null) != current
            ) return
            mutableState.value = PushState(
                available = true,
                busy = true,
                status = "Activando avisos…",
            )
            val firebase = initialize(configuration)
            // An earlier unregister may still be running. It gets up to 15 s, and the reference is
            // cleared only when that same task has finished.
            deletingToken?.let { deleting ->
                try {
                    withTimeout(FirebaseTimeoutMillis) { awaitRemoval(deleting) }
                } finally {
                    if (deleting.isComplete && deletingToken === deleting) deletingToken = null
                }
            }
            withTimeout(FirebaseTimeoutMillis) { firebase.register().awaitCompletion() }
            val identifier = withTimeout(FirebaseTimeoutMillis) {
                currentIdentifier()
            }
            if (!valid(current, request) ||
                prefs.getString("consentActor", null) != current
            ) return
            // "FID" is sent with the installation identifier; a true result also removes any
            // pending removal for the driver.
            val confirmed = remote.registerPushDevice(current, identifier, "FID")
            if (valid(current, request)) {
                if (confirmed) pendingRemovals.remove(current)
                mutableState.value = PushState(
                    available = true,
                    enabled = confirmed,
                    busy = false,
                    status = if (confirmed) {
                        "Avisos de pedidos activos para esta cuenta en este teléfono."
                    } else {
                        "El restaurante todavía no tiene disponibles los avisos."
                    },
                )
            }
        } catch (_: TimeoutCancellationException) {
            if (valid(current, request)) {
                mutableState.value = PushState(
                    available = true,
                    status = "Google Play Services tardó demasiado. Comprueba internet y vuelve a activar los avisos.",
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            if (valid(current, request)) {
                mutableState.value = PushState(
                    available = true,
                    status = "No se pudieron activar los avisos. Comprueba internet y Google Play Services, y reintenta.",
                )
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both initialize the default app. A missing
     * field fails requireNotNull. An existing default app with different options fails require,
     * because options cannot change within a process. Auto-init stays off, so a token is created
     * only through the explicit register call.
     */
    @Synchronized
    private fun initialize(configuration: NotificationConfiguration): FirebaseMessaging {
        require(configuration.enabled)
        val options = FirebaseOptions.Builder()
            .setProjectId(requireNotNull(configuration.projectId))
            .setApplicationId(requireNotNull(configuration.applicationId))
            .setApiKey(requireNotNull(configuration.apiKey))
            .setGcmSenderId(requireNotNull(configuration.gcmSenderId))
            .build()
        val existing = FirebaseApp.getApps(context)
            .firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
        if (existing != null) {
            require(
                existing.options == options
            ) { "Firebase project changed; restart required" }
        } else {
            FirebaseApp.initializeApp(context, options)
        }
        return FirebaseMessaging.getInstance().also {
            it.isAutoInitEnabled = false
            it.setDeliveryMetricsExportToBigQuery(false)
        }
    }

    fun disable() {
        scope.launch {
            disableBeforeLogout()
        }
    }

    /**
     * Suspending, so logout can wait for the removal. current may be null, and previouslyEnabled
     * is read before anything is reset.
     */
    suspend fun disableBeforeLogout() {
        val current = remote.state.value.driver?.id
            ?.takeIf { remote.state.value.authenticated && !isDemo() }
        val request = generation.incrementAndGet()
        val previouslyEnabled = configuration?.enabled == true
        val disableResult = try {
            removal.disable(current) {
                // The local teardown runs under displayLock: consent is removed, the session is
                // withdrawn and shown notifications are cleared.
                synchronized(displayLock) {
                    prefs.edit().remove("consentActor").commit()
                    sessionGeneration.incrementAndGet()
                    activeSession.value = null
                    OrderNotifications.clear(context)
                }
                // Background jobs tagged for order messages are cancelled, and an interim state is
                // shown while the remote removal is confirmed.
                WorkManager.getInstance(context)
                    .cancelAllWorkByTag(OrderMessagingService.WORK_TAG)
                mutableState.value = PushState(
                    available = previouslyEnabled,
                    busy = current != null,
                    status = if (current != null) {
                        "Avisos desactivados en este teléfono. Confirmando la retirada en el restaurante…"
                    } else {
                        "Avisos de pedidos desactivados en este teléfono."
                    },
                )
            }
        } finally {
            // Runs even if removal.disable throws. The Firebase token is unregistered only when no
            // consent remains, and the task is kept in deletingToken for activate to await.
            synchronized(displayLock) {
                if (prefs.getString("consentActor", null) == null) {
                    try {
                        val messaging = FirebaseMessaging.getInstance()
                        messaging.isAutoInitEnabled = false
                        deletingToken = messaging.unregister()
                    } catch (_: IllegalStateException) {
                        // Firebase is not initialized in this process.
                    }
                }
            }
        }
        // The final state is published only when no newer request started and the driver is
        // unchanged.
        if (
            generation.get() == request &&
            remote.state.value.driver?.id == current
        ) {
            mutableState.value = disabledPushState(
                disableResult,
                previouslyEnabled,
            )
        }
    }

    /**
     * Returns the stored consent owner, or null in demo mode.
     */
    internal fun consentingActor(): String? =
        prefs.getString("consentActor",
            null)?.takeIf {
            !isDemo()
        }

    /**
     * Re-registers only when the identifier Firebase reports equals the one passed in. It skips
     * while the UI is busy or a deletion is running. The request is captured without incrementing,
     * so any user action invalidates this call. Exceptions from the network or initialize
     * propagate to the caller.
     */
    internal suspend fun registerFromWorker(
        expectedActor: String,
        registeredIdentifier: String,
    ) {
        if (consentingActor() != expectedActor) return
        if (remote.state.value.driver?.id != expectedActor) return
        if (mutableState.value.busy) return
        val deleting = deletingToken
        if (deleting != null && !deleting.isComplete) return
        val request = generation.get()
        val configuration = remote.notificationConfiguration(expectedActor)
        if (!configuration.enabled || !valid(expectedActor, request)) return
        this.configuration = configuration
        initialize(configuration)
        val identifier = withTimeout(FirebaseTimeoutMillis) { currentIdentifier() }
        if (
            identifier != registeredIdentifier ||
            !valid(expectedActor, request) ||
            consentingActor() != expectedActor
        ) return
        val confirmed = remote.registerPushDevice(expectedActor, identifier, "FID")
        if (valid(expectedActor, request)) {
            if (confirmed) pendingRemovals.remove(expectedActor)
            mutableState.value = PushState(
                available = true,
                enabled = confirmed,
                status = if (confirmed) "Avisos de pedidos activos para esta cuenta en este teléfono." else "El restaurante todavía no tiene disponibles los avisos.",
            )
        }
    }

    /**
     * Returns true when the event was handled or deliberately dropped. Returns false only when the
     * expected session does not become active within 2 s.
     */
    internal suspend fun receive(
        event: OrderPushEvent,
        expectedActor: String,
    ): Boolean {
        if (
            consentingActor() != expectedActor ||
            remote.state.value.driver?.id != expectedActor ||
            !remote.state.value.authenticated ||
            !OrderNotifications.allowed(context)
        ) return true
        withTimeoutOrNull(SessionWaitTimeoutMillis) {
            activeSession.filter {
                it == expectedActor
            }.first()
        } ?: return false
        val request = sessionGeneration.get()
        // This snapshot is taken before the refresh, so canShowOrderPush can compare deliveries
        // before and after it.
        val before = remote.state.value.deliveries
        val seen = prefs.getStringSet(
            "seen-$expectedActor",
            emptySet(),
        )
        // Events already seen for this actor are acknowledged without refreshing.
        if (event.eventId in seen!!) return true
        remote.refreshForNotification()
        val after = remote.state.value
        // Every condition is checked again under the lock after the network call. A logout or
        // session reset during the refresh therefore prevents the notification.
        synchronized(displayLock) {
            if (
                request == sessionGeneration.get() &&
                consentingActor() == expectedActor &&
                !isDemo() &&
                after.authenticated &&
                remote.state.value.driver?.id == expectedActor &&
                canShowOrderPush(
                    event,
                    before = before,
                    after = after.deliveries,
                    actorBefore = expectedActor,
                    actorAfter = after.driver?.id,
                )
            ) {
                OrderNotifications.show(context, event)
                // Keeps at most MaxSeenEvents ids: with 100 stored, 99 are kept plus the new one,
                // giving 100.
                val updatedSeen = prefs.getStringSet("seen-$expectedActor", emptySet())!!
                    .toList().takeLast(MaxSeenEvents - 1) + event.eventId
                prefs.edit().putStringSet("seen-$expectedActor", updatedSeen.toSet())
                    .commit()
            }
        }
        return true
    }

    /**
     * True only while no newer request started and the same authenticated, non-demo driver is
     * active.
     */
    private fun valid(expectedActor: String, request: Long): Boolean =
        generation.get() == request &&
            !isDemo() &&
            remote.state.value.authenticated &&
            remote.state.value.driver?.id == expectedActor

    /**
     * A failed task or a blank identifier ends in an exception rather than a value.
     */
    private suspend fun currentIdentifier(): String =
        suspendCancellableCoroutine { continuation ->
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                val result = if (task.isSuccessful) {
                    runCatching { requireNotNull(task.result).ifBlank { error("Missing identifier") } }
                } else {
                    Result.failure(task.exception ?: IllegalStateException("Firebase installation unavailable"))
                }
                // The continuation may already be cancelled by withTimeout, so it is resumed only
                // while active: a cancelled continuation must not be resumed.
                if (continuation.isActive) continuation.resumeWith(result)
            }
        }

    /**
     * Same guard as currentIdentifier: a continuation already cancelled by withTimeout is not
     * resumed.
     */
    private suspend fun Task<Void>.awaitCompletion() {
        suspendCancellableCoroutine { continuation ->
            addOnCompleteListener { task ->
                if (!continuation.isActive) return@addOnCompleteListener
                if (task.isSuccessful) continuation.resume(Unit)
                else continuation.resumeWithException(task.exception ?: IllegalStateException("Firebase registration failed"))
            }
        }
    }

    /**
     * Waits for an earlier unregister task; a failure is rethrown and ends activate with the
     * generic error state.
     */
    private suspend fun awaitRemoval(deletion: Task<Void>) = suspendCancellableCoroutine<Unit> { continuation ->
        deletion.addOnCompleteListener { task ->
            if (!continuation.isActive) return@addOnCompleteListener
            if (task.isSuccessful) continuation.resume(Unit)
            else continuation.resumeWithException(task.exception ?: IllegalStateException("Push removal failed"))
        }
    }

    private companion object {
        /**
         * Bounds each wait on Firebase tasks.
         */
        const val FirebaseTimeoutMillis = 15_000L
        /**
         * How long receive waits for the expected session to become active.
         */
        const val SessionWaitTimeoutMillis = 2_000L
        const val MaxSeenEvents = 100
    }
}
