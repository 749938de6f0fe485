package com.bravatro.delivery

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravatro.delivery.core.AutoRecalculationDecision
import com.bravatro.delivery.core.AutoRouteRecalculationGate
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryAction
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DomainException
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.core.RouteProgressTracker
import com.bravatro.delivery.data.CashTotals
import com.bravatro.delivery.data.DemoSnapshot
import com.bravatro.delivery.data.OperationStatus
import com.bravatro.delivery.data.PendingOperation
import com.bravatro.delivery.data.cashTotals
import com.bravatro.delivery.data.remote.RemoteDeliveryState
import com.bravatro.delivery.location.LiveLocationState
import com.bravatro.delivery.location.LocationUploadCadence
import com.bravatro.delivery.navigation.NavigationFlowPlan
import com.bravatro.delivery.navigation.NavigationFlowPolicy
import com.bravatro.delivery.navigation.NavigationIntentScope
import com.bravatro.delivery.navigation.NavigationProjectionFix
import com.bravatro.delivery.navigation.NavigationProjectionQueue
import com.bravatro.delivery.navigation.acceptedGpsReady
import com.bravatro.delivery.ui.DeliveryUiState
import com.bravatro.delivery.ui.NavigationUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Screen model of the whole app: it attaches the collectors to the application's repositories,
 * GPS, connection and push flows, publishes one DeliveryUiState and runs the user's actions
 * through performBlock.
 */
class DeliveryViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as BandiApplication

    internal val mutableState = MutableStateFlow(DeliveryUiState(isDemo = app.modeStore.isDemo()))
    val state: StateFlow<DeliveryUiState> = mutableState.asStateFlow()

    internal var snapshot = DemoSnapshot()
    internal var remoteSnapshot = RemoteDeliveryState()
    internal var location = LiveLocationState()
    internal var internetNotice: Job? = null
    internal var visible = false
    internal var navigationDisplayVisible = false
    internal val isDemo: Boolean get() = app.modeStore.isDemo()

    private var demoCollection: Job? = null
    private val uploadCadence = LocationUploadCadence()
    private var lastUploadedFixAt: Long? = null

    private val navigationPolicy = NavigationFlowPolicy()
    private val recalculationGate = AutoRouteRecalculationGate()
    private var routeTracker: RouteProgressTracker? = null
    private var routeCall: Job? = null
    // GPS fixes reach the route tracker one at a time; only the newest waiting fix is kept.
    private val projection = NavigationProjectionQueue(
        viewModelScope,
        project = { fix -> routeTracker?.let { updateNavigationProgress(it, fix) } },
        publish = { _, progress ->
            if (progress != null) {
                mutableState.update { it.copy(navigation = it.navigation?.copy(progress = progress)) }
                maybeAutoRecalculate()
            }
        },
    )

    init {
        collectDemo()
        viewModelScope.launch { app.remoteRepository.state.collect(RemoteStateCollector(this@DeliveryViewModel)) }
        viewModelScope.launch { app.internetConnection.state.collect(InternetStatusCollector(this@DeliveryViewModel)) }
        viewModelScope.launch { app.locationController.state.collect(LiveLocationCollector(this@DeliveryViewModel)) }
        viewModelScope.launch { app.pushNotifications.state.collect(PushStateCollector(this@DeliveryViewModel)) }
        viewModelScope.launch { app.gpsTurnCoordinator.stopping.collect(StoppingCollector(this@DeliveryViewModel)) }
        act {
            app.repository.initialize()
            app.remoteRepository.initialize()
        }
    }

    /** A demo payload that can't be read ends this collection; resetDemo starts it again. */
    private fun collectDemo() {
        demoCollection = viewModelScope.launch {
            app.repository.state
                .catch { markDemoDataForReview() }
                .collect(DemoSnapshotCollector(this@DeliveryViewModel))
        }
    }

    private fun act(block: suspend () -> Unit) {
        mutableState.update { it.copy(isBusy = true) }
        viewModelScope.launch { performBlock(block) }
    }

    internal fun publishDemo() {
        val driverId = snapshot.currentDriverId
        val operations = snapshot.pendingOperations.filter { it.driverId == driverId }
        val totals = cashTotals(snapshot.cashMovements.filter { it.driverId == driverId }, demonstration = true)
        mutableState.update {
            it.copy(
                isDemo = true,
                authenticated = false,
                isLoading = false,
                drivers = snapshot.drivers,
                currentDriver = snapshot.drivers.firstOrNull { driver -> driver.id == driverId },
                deliveries = snapshot.deliveries.filter { delivery -> delivery.driverId == driverId },
                isOnline = snapshot.isOnline,
                lastSyncAt = null,
                serverGpsError = null,
            ).withAccount(
                totals,operations, emptyList())
        }
    }

    internal fun publishRemote() {
        val remote = remoteSnapshot
        val totals = cashTotals(remote.cashMovements)
        mutableState.update {
            it.copy(
                isDemo = false,
                authenticated = remote.authenticated,
                isLoading = false,
                drivers = listOfNotNull(remote.driver),
                currentDriver = remote.driver,
                deliveries = remote.deliveries,
                isOnline = remote.isOnline,
                lastSyncAt = remote.lastSyncAt,
                serverGpsError = remote.gpsError,
            ).withAccount(
                totals,
                remote.pendingOperations,
                listOfNotNull(remote.error) + remote.pendingIncidents.mapNotNull { incident -> incident.error },
            )
        }
        // A newly confirmed GPS fix may be what a waiting route request or recalculation needs.
        recoverNavigationIntent()
        maybeAutoRecalculate()
    }

    /** The account's cash totals and its operations still to confirm or that failed. */
    private fun DeliveryUiState.withAccount(totals: CashTotals, operations: List<PendingOperation>, problems: List<String>) = copy(
        cashCollectedMinor = totals.realCollected,
        cashDifferenceMinor = totals.realDifference,
        testCashCollectedMinor = totals.testCollected,
        testCashDifferenceMinor = totals.testDifference,
        testCashCount = totals.testCount,
        pendingOperations = operations.count { it.status == OperationStatus.PENDING },
        pendingDeliveryIds = operations.filter { it.status == OperationStatus.PENDING }.map { it.deliveryId }.toSet(),
        failedOperations = operations.count { it.status == OperationStatus.FAILED },
        syncProblems = problems + operations.mapNotNull { it.error },
    )

    internal fun publishLocation() {
        val current = location
        mutableState.update {
            it.copy(
                isTracking = current.isTracking,
                gpsStatus = current.statusMessage,
                gpsLatitude = current.latitude,
                gpsLongitude = current.longitude,
                gpsAccuracyMeters = current.accuracyMeters,
                gpsUpdatedAt = current.updatedAt,
                gpsHasCurrentTurnFix = current.hasCurrentTurnFix,
            )
        }
        val fixAt = current.updatedAt
        if (current.hasCurrentTurnFix && fixAt != null && current.latitude != null && current.longitude != null &&
            state.value.navigation?.isGuiding == true
        ) {
            projection.offer(
                NavigationProjectionFix(
                    RoutePoint(current.latitude, current.longitude),
                    current.accuracyMeters?.toDouble() ?: Double.POSITIVE_INFINITY,
                    fixAt,
                ),
            )
        }
        // Only a new fix of this driver's running turn is sent, at most once every 10 s; the saved
        // position of an earlier turn and status-only changes are not.
        val driverId = current.driverId ?: return
        if (isDemo || !current.isTracking || !current.hasCurrentTurnFix || driverId != remoteSnapshot.driver?.id) return
        if (current.updatedAt == lastUploadedFixAt || !uploadCadence.admit(SystemClock.elapsedRealtime())) return
        lastUploadedFixAt = current.updatedAt
        viewModelScope.launch { app.remoteRepository.publishLocation(driverId, current) }
    }

    fun showMessage(message: String) {
        mutableState.update { it.copy(message = message) }
    }

    fun clearMessage() {
        mutableState.update { it.copy(message = null) }
    }

    fun openOrdersRoot() {
        mutableState.update {
            it.copy(openDeliveriesRequest = it.openDeliveriesRequest + 1, selectedDeliveryId = null, navigation = null)
        }
    }

    fun onForeground() {
        visible = true
        recoverNavigationIntent()
    }

    fun onBackground() {
        visible = false
    }

    /** Switches between the demo data and a real account; the running GPS turn ends first. */
    fun useDemo(demo: Boolean) = act {
        if (demo == isDemo) return@act
        if (location.isTracking) stopTracking()
        app.modeStore.setDemo(demo)
        selectDelivery(null)
        mutableState.update { it.copy(isDemo = demo) }
        if (demo) publishDemo() else publishRemote()
    }

    fun selectDriver(driverId: String) = act {
        if (location.isTracking && location.driverId != driverId) stopTracking()
        app.repository.selectDriver(driverId)
    }

    fun resetDemo() = act {
        app.repository.resetDemo()
        app.locationController.clearSavedLocations()
        mutableState.update { it.copy(storageError = false, message = null) }
        if (demoCollection?.isActive != true) collectDemo()
    }

    fun toggleConnection() = act { app.repository.toggleConnection() }

    fun login(username: String, password: String) = act { app.remoteRepository.login(username, password) }

    fun logout() = act {
        app.pushNotifications.disableBeforeLogout()
        if (location.isTracking) stopTracking()
        app.remoteRepository.logout()
        selectDelivery(null)
        recalculationGate.resetForAccount()
    }

    /** A real account also checks its order notices again, which retries a pending device removal. */
    fun refresh() = act {
        if (isDemo) app.repository.syncPending() else {
            app.pushNotifications.refresh()
            app.remoteRepository.refresh()
        }
    }

    fun syncPending() = act {
        if (isDemo) app.repository.syncPending() else app.remoteRepository.syncPending()
    }

    fun performAction(deliveryId: String, action: DeliveryAction, cashInput: String?) = act {
        if (isDemo) {
            app.repository.performAction(deliveryId, action, cashInput)
        } else {
            app.remoteRepository.performAction(deliveryId, action, cashInput)
        }
    }

    fun reportIncident(deliveryId: String, note: String) = act {
        if (isDemo) app.repository.reportIncident(deliveryId, note) else app.remoteRepository.reportIncident(deliveryId, note)
    }

    fun enableNotifications() = app.pushNotifications.enable()

    fun disableNotifications() = app.pushNotifications.disable()

    /** Starts a GPS turn: pending stops finish first, and a real account opens its shift on the server. */
    fun startTracking(driverId: String) = act {
        app.gpsTurnCoordinator.awaitPendingStops()
        if (!isDemo) app.remoteRepository.startTrackingShift(driverId)
        app.locationController.start(driverId)
    }

    /** Ends the GPS turn on the phone at once and on the server in call order, beyond this screen. */
    fun stopTracking() {
        val driverId = location.driverId
        val demo = isDemo
        app.gpsTurnCoordinator.stop {
            app.locationController.stop()
            if (!demo && driverId != null) app.remoteRepository.endTrackingShift(driverId)
        }
    }

    /** Opens a delivery's navigation screen (null goes back to the list). */
    fun selectDelivery(deliveryId: String?) {
        val delivery = state.value.deliveries.firstOrNull { it.id == deliveryId }
        routeCall?.cancel()
        navigationPolicy.pause()
        routeTracker = null
        navigationDisplayVisible = delivery != null
        mutableState.update {
            it.copy(selectedDeliveryId = delivery?.id, navigation = delivery?.let { d -> NavigationUiState(d.id, d.version) })
        }
    }

    private fun selectedDelivery(): Delivery? = state.value.run { deliveries.firstOrNull { it.id == selectedDeliveryId } }

    private fun navigationScope(delivery: Delivery): NavigationIntentScope? {
        val actor = state.value.currentDriver?.id ?: return null
        val destination = delivery.destination ?: return null
        return NavigationIntentScope(actor, delivery.id, delivery.version, destination, isDemo)
    }

    /** The navigation state of the selected delivery at its current version, started afresh when the version moved. */
    private fun updateNavigation(delivery: Delivery, change: (NavigationUiState) -> NavigationUiState) {
        mutableState.update {
            val current = it.navigation?.takeIf { nav -> nav.deliveryId == delivery.id && nav.version == delivery.version }
            it.copy(navigation = change(current ?: NavigationUiState(delivery.id, delivery.version)))
        }
    }

    /**
     * Shows the stored or cached route of the selected delivery; with [calculate] the driver asks
     * for a new route, which is calculated once GPS, connection and server allow it.
     */
    internal fun requestNavigation(calculate: Boolean, automatic: Boolean) {
        val delivery = selectedDelivery() ?: return
        if (isDemo || !state.value.authenticated) return
        val scope = navigationScope(delivery) ?: return
        if (calculate) {
            if (!automatic) recalculationGate.onAttempt(System.currentTimeMillis(), manual = true)
            navigationPolicy.request(scope)
            updateNavigation(delivery) { it.copy(navigationRequested = true) }
            recoverNavigationIntent()
        } else {
            loadRoute(delivery, calculate = false)
        }
    }

    /** Re-runs a pending route request of the visible delivery once its conditions hold. */
    internal fun recoverNavigationIntent() {
        val delivery = selectedDelivery() ?: return
        val scope = navigationScope(delivery)
        val remote = remoteSnapshot
        val now = System.currentTimeMillis()
        navigationPolicy.invalidateUnless(scope)
        remote.confirmedGpsCapturedAt?.let { navigationPolicy.observeFix(scope, it) }
        val navigation = state.value.navigation?.takeIf { it.deliveryId == delivery.id && it.version == delivery.version }
        val plan = navigationPolicy.evaluate(
            scope = scope,
            selected = true,
            appVisible = visible,
            mapVisible = navigationDisplayVisible,
            onRoute = delivery.status == DeliveryStatus.ON_ROUTE,
            routeValid = navigation?.route?.let { it.navigationExpiresAt > now } == true && !navigation.isOfflineRoute,
            tracking = state.value.isTracking,
            preciseFreshGps = acceptedGpsReady(
                remote.confirmedGpsCapturedAt, remote.confirmedGpsAt, remote.confirmedGpsAccuracyMeters, now,
                navigationPolicy.minimumGpsCapturedAt,
            ),
            online = state.value.isOnline,
            serverReady = state.value.authenticated,
            busy = routeCall?.isActive == true,
            now = now,
        )
        if (plan == NavigationFlowPlan.CALCULATE) {
            navigationPolicy.calculationAttempt(now)
            loadRoute(delivery, calculate = true)
        }
    }

    /** An off-route driver gets a new route once the gate has the evidence, GPS and connection. */
    internal fun maybeAutoRecalculate() {
        val delivery = selectedDelivery() ?: return
        val remote = remoteSnapshot
        val now = System.currentTimeMillis()
        val decision = recalculationGate.evaluate(
            state.value.navigation?.progress, now, state.value.isOnline,
            remote.confirmedGpsCapturedAt, remote.confirmedGpsAt, remote.confirmedGpsAccuracyMeters,
            routeCall?.isActive == true,
        )
        if (decision == AutoRecalculationDecision.READY) {
            recalculationGate.onAttempt(now)
            navigationScope(delivery)?.let(navigationPolicy::request)
            loadRoute(delivery, calculate = true)
        }
    }

    private fun loadRoute(delivery: Delivery, calculate: Boolean) {
        routeCall?.cancel()
        updateNavigation(delivery) { it.copy(isLoading = true, isRecoveringRoute = calculate && it.route != null) }
        routeCall = viewModelScope.launch {
            try {
                val result = app.remoteRepository.navigation(delivery.id, delivery.version, calculate)
                result.route?.let { routeTracker = selectRouteTracker(routeTracker, it) }
                updateNavigation(delivery) {
                    it.copy(
                        route = result.route ?: it.route,
                        message = result.reason,
                        arrivedAt = result.arrivedAt ?: it.arrivedAt,
                        isOfflineRoute = result.savedOffline,
                        offlineValidUntil = result.savedUntil,
                        navigationRequested = it.navigationRequested && result.route == null,
                    )
                }
            } catch (error: DomainException) {
                if (calculate) navigationPolicy.calculationFailure(error.code, System.currentTimeMillis())
                updateNavigation(delivery) { it.copy(message = error.message) }
            } finally {
                updateNavigation(delivery) { it.copy(isLoading = false, isRecoveringRoute = false) }
            }
        }
    }

    fun setGuidance(enabled: Boolean) {
        val delivery = selectedDelivery() ?: return
        updateNavigation(delivery) { it.copy(isGuiding = enabled, navigationRequested = enabled) }
        state.value.navigation?.route?.let { routeTracker = selectRouteTracker(routeTracker, it) }
        app.locationController.setGuidance(enabled)
        // Starting guidance asks for the route, calculated once GPS, connection and server allow
        // it; stopping drops a request still waiting.
        if (enabled) requestNavigation(calculate = true, automatic = true) else navigationPolicy.pause()
    }

    /** "He llegado": a real account records the arrival on the server. */
    fun arrive() = act {
        val delivery = selectedDelivery() ?: return@act
        val arrivedAt = if (isDemo) System.currentTimeMillis() else app.remoteRepository.arrive(delivery.id, delivery.version)
        updateNavigation(delivery) { it.copy(arrivedAt = arrivedAt, isGuiding = false) }
        app.locationController.setGuidance(false)
    }

    fun pauseNavigationDisplay() {
        navigationDisplayVisible = false
        navigationPolicy.pause()
    }
}
