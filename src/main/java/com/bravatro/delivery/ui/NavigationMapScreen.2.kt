package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.navigation.rememberNavigationVoiceController

import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryNavigationScreen(
    delivery: Delivery,
    state: DeliveryUiState,
    onRequestRoute: (Boolean) -> Unit,
    onSetGuidance: (Boolean) -> Unit,
    onStartTracking: () -> Unit,
    onStartRoute: () -> Unit,
    onArrive: () -> Unit,
    onFinish: () -> Unit,
    onOpenOfflineMaps: () -> Unit = {},
    onSaveRouteMap: () -> Unit = {},
    routeMapDownloadStatus: String? = null,
    renderNativeMap: Boolean = true,
    onPauseNavigationDisplay: () -> Unit = {},
    clock: () -> Long = System::currentTimeMillis,
    onBackToDeliveries: () -> Unit = {},
    nativeStyleJsonOverride: String? = null,
    onOverlayHeightsChanged: ((Int, Int) -> Unit)? = null
) {
    // A one-second tick keeps the ETA and route expiry current.
    var sampledNow by remember { mutableLongStateOf(clock()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            sampledNow = clock()
        }
    }
    // Reading the tick subscribes this composable to it; the clock itself is sampled fresh.
    val now = sampledNow.let { clock() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var isForeground by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Foreground state is re-read on every lifecycle event. The observer is removed when the
    // lifecycle owner changes or the screen leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            isForeground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val currentDriver = state.currentDriver
    // Keys the per-delivery UI state below. A change of driver, delivery or version resets the
    // details sheet, voice, tilt, camera mode and voice controller.
    val deliveryScope = "${currentDriver?.id}:${delivery.id}:${delivery.version}"
    val destination = delivery.destination
    val canNavigate = currentDriver?.id == delivery.driverId &&
        (state.isDemo || state.authenticated)
    val workflowIsActive = delivery.status !in setOf(
        DeliveryStatus.DELIVERED,
        DeliveryStatus.NOT_DELIVERED,
        DeliveryStatus.CANCELLED
    )
    // Navigation state for another delivery or an older version is ignored. So is any navigation
    // state once the delivery is closed or the driver may not navigate it.
    val navigation = state.navigation?.takeIf {
        canNavigate &&
            workflowIsActive &&
            it.deliveryId == delivery.id && it.version == delivery.version
    }
    // A route stops being used once navigationExpiresAt is at or before now. Because of the
    // one-second tick, that happens within about a second of expiry.
    val route = navigation?.route?.takeIf {
        it.assignmentId == delivery.id &&
            it.assignmentVersion == delivery.version &&
            it.navigationExpiresAt > now
    }
    val driverPoint = currentMapPoint(state, now)
    // A fix counts as fresh only while tracking and at most 15 s old. For example, an update at
    // 10_000 is fresh until now = 25_000. A timestamp later than now counts as stale.
    val gpsIsFresh =
        if (!state.isTracking) false else
            state.gpsUpdatedAt?.let { updatedAt ->
                now >= updatedAt && now - updatedAt <= 15_000L
            } ?: false
    val gpsAccuracyMeters = state.gpsAccuracyMeters?.toDouble()
    // Backgrounded screens never count as having precise GPS, even with a fresh fix.
    val hasPreciseGps = isForeground &&
        gpsIsFresh && driverPoint != null && navigationGpsIsPrecise(gpsAccuracyMeters)
    val isGuiding = navigation?.isGuiding == true &&
        workflowIsActive &&
        delivery.status == DeliveryStatus.ON_ROUTE &&
        navigation.arrivedAt == null
    // Guiding counts as requested, so an active guidance session keeps the request state even if
    // the request flag is cleared.
    val navigationRequested = navigation != null &&
        (navigation.navigationRequested || navigation.isGuiding) &&
        workflowIsActive &&
        delivery.status == DeliveryStatus.ON_ROUTE &&
        navigation.arrivedAt == null
    // Progress is shown only when the route, guidance and live GPS all hold, and the progress
    // sample's own accuracy is also precise.
    val activeProgress = navigation?.progress?.takeIf {
        route != null &&
            isGuiding &&
            hasPreciseGps &&
            navigationGpsIsPrecise(it.positionAccuracyMeters)
    }
    val isOffline = navigation?.isOfflineRoute == true || !state.isOnline
    val autoRecalculationStatus = navigation?.autoRecalculationStatus ?: navigation?.message
    val basePresentation = navigationPresentation(
        route,
        activeProgress,
        isGuiding,
        gpsIsFresh,
        now,
        isOffline,
        gpsAccuracyMeters,
        isForeground,
        navigationRequested,
        navigation?.isRecoveringRoute == true || navigation?.isLoading == true,
        autoRecalculationStatus
    )
    // Order decides the banner. A closed delivery overrides everything, then missing tracking. A
    // plain navigation message shows only when no route is requested or available.
    val presentation = when {
        !workflowIsActive -> basePresentation.copy(
            banner = "Este reparto está cerrado. Puedes consultar el punto confirmado.",
            priority = 10,
            speedShown = false
        )
        navigationRequested && isForeground && !state.isTracking -> basePresentation.copy(
            banner = "Activa el GPS para continuar la navegación"
        )
        !navigationRequested && route == null && navigation?.message != null ->
            basePresentation.copy(banner = navigation.message)
        else -> basePresentation
    }
    // These flags survive configuration changes. Camera mode and the follow request id use
    // remember, so they reset when the activity is recreated.
    val showDetailsState = rememberSaveable(deliveryScope) { mutableStateOf(false) }
    var showDetails by showDetailsState
    val voiceEnabledState = rememberSaveable(deliveryScope) { mutableStateOf(false) }
    val voiceEnabled by voiceEnabledState
    val isTiltedState = rememberSaveable(deliveryScope) { mutableStateOf(false) }
    val cameraModeState = remember(deliveryScope) {
        mutableStateOf(NavigationCameraMode.OVERVIEW)
    }
    var cameraMode by cameraModeState
    val followCenterRequestIdState = remember(deliveryScope) { mutableIntStateOf(0) }
    var followCenterRequestId by followCenterRequestIdState
    val voiceController = rememberNavigationVoiceController(deliveryScope)
    val voiceState = voiceController.state.collectAsState()
    // Keying on now re-runs the update every tick. Voice is forced off in demo mode whatever the
    // toggle says.
    LaunchedEffect(
        route,
        activeProgress,
        voiceEnabled,
        isGuiding,
        hasPreciseGps,
        now
    ) {
        voiceController.update(
            route,
            activeProgress,
            voiceEnabled && !state.isDemo,
            isGuiding,
            hasPreciseGps,
            now
        )
    }
    // The route is requested when the screen opens for a delivery, its version changes or
    // permission changes. Status changes alone do not trigger it.
    LaunchedEffect(delivery.id, delivery.version, canNavigate) {
        if (canNavigate && destination != null && workflowIsActive) {
            onRequestRoute(false)
        }
    }
    // The camera switches to following the driver only from OVERVIEW, so a mode the driver chose
    // is kept. Bumping the request id asks the map to recenter.
    LaunchedEffect(navigationRequested) {
        if (navigationRequested && cameraMode == NavigationCameraMode.OVERVIEW) {
            cameraMode = NavigationCameraMode.DRIVER
            followCenterRequestId += 1
        }
    }
    // rememberUpdatedState makes the dispose call use the latest callback rather than the one
    // captured when the effect started.
    val currentOnPauseNavigationDisplay by rememberUpdatedState(onPauseNavigationDisplay)
    // Navigation display is paused when the delivery scope changes or the screen leaves
    // composition.
    DisposableEffect(deliveryScope) {
        onDispose { currentOnPauseNavigationDisplay() }
    }
    val view = LocalView.current
    // Keeps the screen awake while guiding in the foreground and restores the previous flag afterwards.
    DisposableEffect(view, isGuiding && isForeground) {
        val previous = view.keepScreenOn
        if (isGuiding && isForeground) view.keepScreenOn = true
        onDispose { view.keepScreenOn = previous }
    }

    // All state and effects are declared above these early returns, so they run in the same order
    // whichever branch renders.
    if (!canNavigate) {
        Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Esta entrega no está disponible para tu cuenta.", style = MaterialTheme.typography.titleLarge)
            Text("Vuelve a tus entregas y actualiza la sesión.")
        }
        return
    }

    if (destination == null) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = MaterialTheme.colorScheme.secondary
            )
            Text("Punto de entrega", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Este pedido no tiene un punto confirmado por el cliente.", fontWeight = FontWeight.SemiBold)
            Text(delivery.address)
            if (delivery.reference.isNotBlank()) Text(delivery.reference)
            Text("Consulta la dirección y la referencia con el cliente antes de desplazarte.")
        }
        return
    }
    // The camera is switched to follow the driver before guidance is requested, so the map
    // recenters when guidance starts.
    val startNavigation: () -> Unit = {
        cameraMode = NavigationCameraMode.DRIVER
        followCenterRequestId += 1
        onSetGuidance(true)
    }
    val palette = navigationPalette()
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .testTag("delivery-navigation-screen")
    ) {
        // Map, banners and controls for the active delivery.
        DeliveryNavigationMapContent(
            onOverlayHeightsChanged,
            renderNativeMap,
            deliveryScope,
            destination,
            route,
            hasPreciseGps,
            activeProgress,
            state,
            driverPoint,
            cameraModeState,
            nativeStyleJsonOverride,
            palette,
            followCenterRequestIdState,
            isTiltedState,
            navigation,
            onBackToDeliveries,
            workflowIsActive,
            isGuiding,
            navigationRequested,
            isOffline,
            presentation,
            showDetailsState,
            onFinish,
            delivery,
            onStartRoute,
            onStartTracking,
            onRequestRoute,
            voiceEnabledState,
            onSetGuidance,
            startNavigation,
            onArrive,
            this
        )
    }
    if (showDetails) {
        // Dismissing clears the saveable flag, so the sheet does not reopen after a configuration
        // change.
        ModalBottomSheet(
            onDismissRequest = { showDetails = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            DeliveryNavigationDetailsSheet(
                delivery = delivery,
                destination = destination,
                cameraMode = cameraModeState,
                centerRequestId = followCenterRequestIdState,
                showDetails = showDetailsState,
                driverPoint = driverPoint,
                route = route,
                workflowIsActive = workflowIsActive,
                navigationRequested = navigationRequested,
                navigation = navigation,
                presentation = presentation,
                gpsIsFresh = gpsIsFresh,
                state = state,
                onStartTracking = onStartTracking,
                onRequestRoute = onRequestRoute,
                isOffline = isOffline,
                onSaveRouteMap = onSaveRouteMap,
                routeMapDownloadStatus = routeMapDownloadStatus,
                onOpenOfflineMaps = onOpenOfflineMaps,
                isTilted = isTiltedState,
                voiceEnabled = voiceEnabledState,
                voiceState = voiceState,
                nowMillis = now,
                scope = this
            )
        }
    }
}
