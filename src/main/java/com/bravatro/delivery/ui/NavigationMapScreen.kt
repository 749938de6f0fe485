/*
 * Renders the map-based navigation screen for one delivery. DeliveryNavigationScreen turns a
 * Delivery and the shared DeliveryUiState into gating flags: driver ownership, authentication or
 * demo mode, an open workflow, a matching delivery id and version, an unexpired route, fresh and
 * precise GPS, and foreground state. Those flags feed a NavigationPresentation that every banner,
 * card and summary reads. Per-delivery UI state (details sheet, voice, tilt, camera mode and
 * camera revision) is created once per delivery scope and passed down as mutable holders, so the
 * layout, action row, controls and details sheet write the same state the screen reads. Camera
 * buttons set a mode and bump a revision counter together, and the native map receives both plus
 * the measured overlay heights. A one-second tick re-samples the clock, which refreshes route
 * expiry, GPS freshness and the voice controller, while colours come from a dark or light palette
 * chosen by theme luminance.
 */
package com.bravatro.delivery.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.navigation.rememberNavigationVoiceController
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravatro.delivery.navigation.NavigationVoiceState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.bravatro.delivery.core.NavigationRoute
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import com.bravatro.delivery.core.DeliveryDestination
import com.bravatro.delivery.core.DestinationSource
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.ui.layout.onSizeChanged
import com.bravatro.delivery.core.RouteProgress
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Map
import androidx.compose.ui.UiComposable

/**
 * Opacity applied to palette.glass by NavigationGlassSurface, so overlays are 35% opaque and the
 * map stays visible beneath them; it is public, so other screens using the glass surface share the
 * same value.
 */
const val NAVIGATION_GLASS_ALPHA = 0.35f

/**
 * Dark variant: near-black glass with light text, plus a 70%-opaque black shadow that keeps map
 * labels readable over bright tiles. NavigationOfflineNotice and the placeholder map background
 * compare the current palette against this value with == to choose dark-only colours.
 */
private val DarkNavigationPalette = NavigationPalette(
    glass = Color(0xFF121D1A),
    foreground = Color(0xFFF0F5EB),
    button = Color(0xFF29382F),
    buttonForeground = Color(0xFFEFF5E9),
    eta = Color(0xFFC2E3B9),
    textShadow = Color.Black.copy(alpha = 0.70f)
)

/**
 * Light variant: warm white glass with BandiInk text and an 80%-opaque white shadow, the mirror of
 * the dark palette so the shadow always contrasts with the text colour.
 */
private val LightNavigationPalette = NavigationPalette(
    glass = Color(0xFFFFFDF7),
    foreground = BandiInk,
    button = Color(0xFFF0F1E8),
    buttonForeground = BandiInk,
    eta = Color(0xFF315A3B),
    textShadow = Color.White.copy(alpha = 0.80f)
)

// A dark theme background (luminance below one half) selects the dark palette.
@Composable
private fun navigationPalette(): NavigationPalette =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) DarkNavigationPalette
    else LightNavigationPalette

/**
 * Returns a copy of the given style whose only change is a drop shadow in the palette's shadow
 * colour, offset 1 dp down with a 2 dp blur. Both are converted to pixels with the current
 * density, so at density 3 the offset is 3 px and the blur 6 px. It is used for text drawn
 * straight over the map or the translucent glass.
 */
@Composable
internal fun navigationMapTextStyle(style: TextStyle): TextStyle {
    val palette = navigationPalette()
    val density = LocalDensity.current
    return style.copy(
        shadow = Shadow(
            color = palette.textShadow,
            offset = Offset(0f, with(density) { 1.dp.toPx() }),
            blurRadius = with(density) { 2.dp.toPx() }
        )
    )
}

/**
 * Entry point for the navigation screen. It derives all navigation flags, registers its effects,
 * and then takes one of three paths: a short notice when the account may not navigate this
 * delivery, a static address page when the delivery has no destination, or the full map layout
 * with the optional details sheet. onRequestRoute receives false for the automatic request on
 * entry and true from the manual calculate and recalculate buttons. The clock parameter is sampled
 * for every time comparison, so it can be replaced to drive time-based behaviour.
 */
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
    // Runs for as long as the screen stays in composition and is cancelled when it leaves. Each
    // write stores a new timestamp, so readers of sampledNow recompose about once per second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            sampledNow = clock()
        }
    }
    // Reading the tick subscribes this composable to it; the clock itself is sampled fresh.
    val now = sampledNow.let { clock() }
    // Foreground means the lifecycle is at least RESUMED. The state is seeded from the current
    // lifecycle state so the first frame is right before any event arrives.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var isForeground by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Every lifecycle event re-reads the current state rather than decoding the event, so both
    // pausing and resuming are handled by one check. The observer is removed on dispose, and
    // because the effect is keyed on the lifecycle, a new owner gets a fresh observer.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            isForeground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val currentDriver = state.currentDriver
    // Combines driver id, delivery id and delivery version, for example "7:42:3"; a missing driver
    // prints as "null". It keys the saved flags, the camera state, the voice controller, the pause
    // callback and the native map, so a new driver, delivery or version resets all of them.
    val deliveryScope = "${currentDriver?.id}:${delivery.id}:${delivery.version}"
    val destination = delivery.destination
    // Navigation is allowed only when the signed-in driver's id equals the delivery's driverId and
    // the session is either a demo or authenticated. Every later flag depends on this.
    val canNavigate = currentDriver?.id == delivery.driverId &&
        (state.isDemo || state.authenticated)
    // Any status other than these three terminal ones counts as an open workflow. A closed
    // workflow keeps the destination visible but disables navigation state.
    val workflowIsActive = delivery.status !in setOf(
        DeliveryStatus.DELIVERED,
        DeliveryStatus.NOT_DELIVERED,
        DeliveryStatus.CANCELLED
    )
    // Shared navigation state is accepted only when it belongs to this exact delivery id and
    // version and navigation is permitted. State left over from another delivery or an older
    // version is therefore treated as absent.
    val navigation = state.navigation?.takeIf {
        canNavigate &&
            workflowIsActive &&
            it.deliveryId == delivery.id && it.version == delivery.version
    }
    // The route must also match the assignment and still be valid. Expiry is strict: a route whose
    // navigationExpiresAt equals now is already dropped, and because now advances every second, an
    // expired route disappears within about a second.
    val route = navigation?.route?.takeIf {
        it.assignmentId == delivery.id &&
            it.assignmentVersion == delivery.version &&
            it.navigationExpiresAt > now
    }
    val driverPoint = currentMapPoint(state, now)
    // GPS is fresh only while tracking is on and the last fix is at most 15 seconds old. The check
    // now >= updatedAt rejects timestamps from the future. For example, with updatedAt 100_000, a
    // now of 115_000 is fresh and 115_001 is stale. A missing timestamp counts as stale.
    val gpsIsFresh =
        if (!state.isTracking) false else
            state.gpsUpdatedAt?.let { updatedAt ->
                now >= updatedAt && now - updatedAt <= 15_000L
            } ?: false
    val gpsAccuracyMeters = state.gpsAccuracyMeters?.toDouble()
    // A precise position needs the screen in the foreground, a fresh fix, a known driver point,
    // and an accuracy that navigationGpsIsPrecise accepts.
    val hasPreciseGps = isForeground &&
        gpsIsFresh && driverPoint != null && navigationGpsIsPrecise(gpsAccuracyMeters)
    // Guiding means turn-by-turn guidance is actually on. It requires navigation.isGuiding, an
    // ON_ROUTE delivery and no recorded arrival.
    val isGuiding = navigation?.isGuiding == true &&
        workflowIsActive &&
        delivery.status == DeliveryStatus.ON_ROUTE &&
        navigation.arrivedAt == null
    // Broader than isGuiding: it is also true when guidance has been requested but has not
    // started, so the UI can show preparation and camera follow before the first instruction.
    val navigationRequested = navigation != null &&
        (navigation.navigationRequested || navigation.isGuiding) &&
        workflowIsActive &&
        delivery.status == DeliveryStatus.ON_ROUTE &&
        navigation.arrivedAt == null
    // Route progress is used only when every input is trustworthy: a valid route, active guidance,
    // a precise device fix, and a progress sample whose own accuracy also passes
    // navigationGpsIsPrecise. Otherwise the map, voice and presentation receive no progress.
    val activeProgress = navigation?.progress?.takeIf {
        route != null &&
            isGuiding &&
            hasPreciseGps &&
            navigationGpsIsPrecise(it.positionAccuracyMeters)
    }
    // Offline covers two cases: navigation is running on a saved offline route, or the device
    // reports no connection.
    val isOffline = navigation?.isOfflineRoute == true || !state.isOnline
    // The automatic recalculation status wins; the general navigation message is shown only when
    // no status is set.
    val autoRecalculationStatus = navigation?.autoRecalculationStatus ?: navigation?.message
    // Arguments are positional, so their order must match navigationPresentation's parameters. The
    // second-to-last one merges route recovery and loading into a single busy flag.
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
    // The instruction is overridden in priority order: a closed workflow first, then guidance
    // requested in the foreground while tracking is off, then a pending navigation message when
    // nothing has been requested and no route exists. For example, an ON_ROUTE delivery with
    // guidance requested and tracking off shows the GPS prompt, whatever the base presentation
    // says.
    val presentation = when {
        !workflowIsActive -> basePresentation.copy(
            instruction = "Este reparto está cerrado. Puedes consultar el punto confirmado."
        )
        navigationRequested && isForeground && !state.isTracking -> basePresentation.copy(
            instruction = "Activa el GPS para continuar la navegación"
        )
        !navigationRequested && route == null && navigation?.message != null ->
            basePresentation.copy(instruction = navigation.message)
        else -> basePresentation
    }
    // These flags survive configuration changes. Camera mode and the camera revision use
    // remember, so they reset when the activity is recreated.
    val showDetailsState = rememberSaveable(deliveryScope) { mutableStateOf(false) }
    var showDetails by showDetailsState
    val voiceEnabledState = rememberSaveable(deliveryScope) { mutableStateOf(false) }
    val voiceEnabled by voiceEnabledState
    val isTiltedState = rememberSaveable(deliveryScope) { mutableStateOf(false) }
    // The screen opens in overview, so the destination and the route are framed first.
    val cameraModeState = remember(deliveryScope) {
        mutableStateOf(NavigationCameraMode.OVERVIEW)
    }
    var cameraMode by cameraModeState
    // Every camera control sets a mode and increments this counter together. The map receives both
    // values, so tapping the same mode twice still changes one of its inputs.
    val cameraRevisionState = remember(deliveryScope) { mutableIntStateOf(0) }
    var cameraRevision by cameraRevisionState
    // The controller is keyed by delivery scope, so a new delivery or version gets its own voice
    // state. Its state flow is collected here for the message shown in the details sheet.
    val voiceController = rememberNavigationVoiceController(deliveryScope)
    val voiceState = voiceController.state.collectAsState()
    // Since now is a key, this effect relaunches every second as well as on every guidance change,
    // and always passes the latest values. Voice output is forced off in demo mode whatever the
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
    // Requests a route without forcing (false) when the delivery id, version or permission
    // changes, and only for an open workflow with a destination. Destination and status are not
    // keys, so a change to only those does not re-run the request.
    LaunchedEffect(delivery.id, delivery.version, canNavigate) {
        if (canNavigate && destination != null && workflowIsActive) {
            onRequestRoute(false)
        }
    }
    // When guidance becomes requested while the camera still shows the overview, the camera
    // switches to following the driver. A destination, north-up or free camera chosen by the user
    // is left alone.
    LaunchedEffect(navigationRequested) {
        if (navigationRequested && cameraMode == NavigationCameraMode.OVERVIEW) {
            cameraMode = NavigationCameraMode.DRIVER
            cameraRevision += 1
        }
    }
    // rememberUpdatedState makes the dispose block call the newest callback rather than the one
    // captured when the effect started. Because the effect is keyed on deliveryScope, the callback
    // fires both when the scope changes and when the screen leaves composition.
    val currentOnPauseNavigationDisplay by rememberUpdatedState(onPauseNavigationDisplay)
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

    // The effects above stay registered on this path, but navigation and route are null here, so
    // they have nothing to act on. Returning early skips the map and the details sheet entirely.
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

    // Without a confirmed destination there is nothing to draw or route to, so only the address
    // and the reference are shown. The reference line is skipped when it is blank.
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
    // Switches the camera to driver follow and bumps the revision before asking for guidance, so
    // the map starts following as soon as guidance is requested.
    val startNavigation: () -> Unit = {
        cameraMode = NavigationCameraMode.DRIVER
        cameraRevision += 1
        onSetGuidance(true)
    }
    val palette = navigationPalette()
    // BoxWithConstraints supplies maxHeight, which the layout uses to size its overlays and to
    // choose the compact arrangement.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .testTag("delivery-navigation-screen")
    ) {
        // Map, banners and controls for the active delivery.
        DeliveryNavigationScreenLayout(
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
            cameraRevisionState,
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
            onArrive
        )
    }
    // The sheet sits outside the map box and is shown only while showDetails is true. Dismissing
    // it clears the flag, and most actions inside it clear the flag too so the map is visible
    // again. skipPartiallyExpanded makes it open fully.
    if (showDetails) {
        ModalBottomSheet(
            onDismissRequest = { showDetails = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            NavigationDetails(
                delivery = delivery,
                target = destination,
                cameraMode = cameraModeState,
                cameraRevision = cameraRevisionState,
                showDetails = showDetailsState,
                own = driverPoint,
                route = route,
                active = workflowIsActive,
                requested = navigationRequested,
                nav = navigation,
                presentation = presentation,
                fresh = gpsIsFresh,
                state = state,
                onStartTracking = onStartTracking,
                onRequestRoute = onRequestRoute,
                offline = isOffline,
                onSaveRouteMap = onSaveRouteMap,
                routeMapDownloadStatus = routeMapDownloadStatus,
                onOpenOfflineMaps = onOpenOfflineMaps,
                tilted = isTiltedState,
                voiceEnabled = voiceEnabledState,
                voiceState = voiceState,
                now = now
            )
        }
    }
}

// State accessors for the navigation screen's sampled time, foreground, details, voice,
// tilt, camera mode and camera revision, plus a helper that returns the camera to
// driver mode and turns guidance on.
private fun readSampledNow(sampledNow: MutableLongState): Long = sampledNow.longValue

private fun writeSampledNow(sampledNow: MutableLongState, value: Long) {
    sampledNow.longValue = value
}

private fun readForeground(foreground: MutableState<Boolean>): Boolean = foreground.value

private fun writeForeground(foreground: MutableState<Boolean>, value: Boolean) {
    foreground.value = value
}

private fun readShowDetails(showDetails: MutableState<Boolean>): Boolean = showDetails.value

private fun writeShowDetails(showDetails: MutableState<Boolean>, value: Boolean) {
    showDetails.value = value
}

private fun readVoiceEnabled(voiceEnabled: MutableState<Boolean>): Boolean = voiceEnabled.value

private fun writeVoiceEnabled(voiceEnabled: MutableState<Boolean>, value: Boolean) {
    voiceEnabled.value = value
}

private fun readTilted(tilted: MutableState<Boolean>): Boolean = tilted.value

private fun writeTilted(tilted: MutableState<Boolean>, value: Boolean) {
    tilted.value = value
}

private fun readCameraMode(cameraMode: MutableState<NavigationCameraMode>): NavigationCameraMode =
    cameraMode.value

private fun writeCameraMode(cameraMode: MutableState<NavigationCameraMode>, mode: NavigationCameraMode) {
    cameraMode.value = mode
}

private fun readCameraRevision(cameraRevision: MutableIntState): Int = cameraRevision.intValue

private fun writeCameraRevision(cameraRevision: MutableIntState, value: Int) {
    cameraRevision.intValue = value
}

private fun readVoiceState(voiceState: State<NavigationVoiceState>): NavigationVoiceState =
    voiceState.value

internal fun readPauseDisplay(pauseDisplay: State<() -> Unit>): () -> Unit = pauseDisplay.value

private fun resetCameraToDriver(
    onSetGuidance: (Boolean) -> Unit,
    cameraMode: MutableState<NavigationCameraMode>,
    cameraRevision: MutableIntState
) {
    writeCameraMode(cameraMode, NavigationCameraMode.DRIVER)
    writeCameraRevision(cameraRevision, readCameraRevision(cameraRevision) + 1)
    onSetGuidance(true)
}

private fun MutableIntState.topOverlayHeight(): Int = value

private fun MutableIntState.setTopOverlayHeight(height: Int) {
    value = height
}

private fun MutableIntState.bottomOverlayHeight(): Int = value

private fun MutableIntState.setBottomOverlayHeight(height: Int) {
    value = height
}

// Bottom action row: recentre on the driver, show the whole route, open destination details.
@Composable
private fun NavigationActionRow(
    own: MapPoint?,
    route: NavigationRoute?,
    palette: NavigationPalette,
    precisePosition: Boolean,
    cameraMode: MutableState<NavigationCameraMode>,
    showDetails: MutableState<Boolean>,
    cameraRevision: MutableIntState,
) {
    // The three buttons share the row; the recentre button takes the leftover width through
    // weight(1f).
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Enabled only once the driver's position is known. The label reads as following only when
        // the camera is in driver mode and the fix is precise; otherwise it offers to recentre.
        TextButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.DRIVER
                cameraRevision.intValue += 1
            },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = own != null,
            colors = ButtonDefaults.textButtonColors(contentColor = palette.foreground),
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Icon(Icons.Default.MyLocation, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (cameraMode.value == NavigationCameraMode.DRIVER && precisePosition) "Siguiendo mi posición" else "Recentrar",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = navigationMapTextStyle(LocalTextStyle.current),
            )
        }
        // The overview button needs at least one thing to frame, either the driver's position or a
        // route.
        IconButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.OVERVIEW
                cameraRevision.intValue += 1
            },
            enabled = own != null || route != null,
            modifier = Modifier.size(48.dp),
        ) {
            Icon(Icons.Default.Route, contentDescription = "Ver ruta completa", tint = palette.foreground)
        }
        // The button's own description is set with mergeDescendants = false, while its icon has no
        // description, so the button is announced with a fuller phrase than its visible text.
        TextButton(
            onClick = { showDetails.value = true },
            modifier = Modifier.heightIn(min = 48.dp).semantics(mergeDescendants = false) { contentDescription = "Destino y opciones" },
            colors = ButtonDefaults.textButtonColors(contentColor = palette.foreground),
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Icon(
                modifier = Modifier.size(19.dp),
                imageVector = Icons.Default.Tune,
                contentDescription = null)
            Spacer(Modifier.width(5.dp))
            Text(
                text = "Opciones",
                maxLines = 1,
                style = navigationMapTextStyle(LocalTextStyle.current))
        }
    }
}

@Composable
private fun NavigationControls(
    state: DeliveryUiState,
    delivery: Delivery,
    nav: NavigationUiState?,
    own: MapPoint?,
    route: NavigationRoute?,
    presentation: NavigationPresentation,
    active: Boolean,
    guiding: Boolean,
    requested: Boolean,
    compactViewport: Boolean,
    cameraMode: MutableState<NavigationCameraMode>,
    cameraRevision: MutableIntState,
    precisePosition: Boolean,
    showDetails: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    palette: NavigationPalette,
    onRequestRoute: (Boolean) -> Unit,
    onGuidanceChange: (Boolean) -> Unit,
    startNavigation: () -> Unit,
    onStartRoute: () -> Unit,
    onStartTracking: () -> Unit,
    onArrive: () -> Unit,
    onFinish: () -> Unit
) {
    // The footer's height is capped by the bottom overlay limit, so this scroll keeps every button
    // reachable on short screens.
    val controlsScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .verticalScroll(controlsScroll)
            .padding(
                horizontal = 10.dp,
                vertical = 6.dp
            ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left slot shows the one-line summary on compact viewports, the fuller trip
            // summary otherwise, and a closed-workflow title when the delivery is finished.
            Box(Modifier.weight(1f)) {
                if (active && compactViewport) {
                    NavigationCompactTripSummary(
                        info = presentation,
                        hasRoute = route != null,
                        arrived = nav?.arrivedAt != null
                    )
                } else if (active) {
                    NavigationTripSummary(
                        info = presentation,
                        guiding = guiding,
                        hasRoute = route != null,
                        arrived = nav?.arrivedAt != null,
                        compact = true,
                        onMap = true
                    )
                } else {
                    Text(
                        "Punto del reparto cerrado",
                        style = navigationMapTextStyle(MaterialTheme.typography.titleMedium),
                        maxLines = 2
                    )
                }
            }
            // In a compact viewport the layout hides the action row, so the locate and options
            // buttons are repeated here as icons.
            if (compactViewport) {
                IconButton(
                    onClick = {
                        cameraMode.value = NavigationCameraMode.DRIVER
                        cameraRevision.intValue = cameraRevision.intValue + 1
                    },
                    enabled = own != null,
                    modifier = Modifier.size(48.dp)
                ) {
                    LocateIcon(
                        cameraMode.value,
                        precisePosition,
                        palette
                    )
                }
                IconButton(
                    onClick = { showDetails.value = true },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        Icons.Default.Tune,
                        contentDescription = "Destino y opciones",
                        tint = palette.foreground
                    )
                }
            }
            // The voice toggle appears only for an open workflow and can be used only with a route
            // outside demo mode. When it is checked it switches to the yellow and ink colours.
            if (active) {
                val routeVoiceEnabled = route != null && !state.isDemo
                FilledTonalIconToggleButton(
                    checked = voiceEnabled.value,
                    onCheckedChange = { voiceEnabled.value = it },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("navigation-voice-toggle"),
                    enabled = routeVoiceEnabled,
                    colors = IconButtonDefaults.filledTonalIconToggleButtonColors(
                        containerColor = palette.button,
                        contentColor = palette.buttonForeground,
                        checkedContainerColor = BandiYellow,
                        checkedContentColor = BandiInk
                    )
                ) {
                    Icon(
                        imageVector = if (voiceEnabled.value) {
                            Icons.Default.VolumeUp
                        } else {
                            Icons.Default.VolumeOff
                        },
                        contentDescription = if (voiceEnabled.value) {
                            "Silenciar indicaciones de voz"
                        } else {
                            "Activar indicaciones de voz"
                        }
                    )
                }
            }
        }

        // Only one primary action is shown, chosen by priority: a recorded arrival leads to
        // registering the result, PICKED_UP offers to start the route, ON_ROUTE shows start or
        // stop plus arrival, and otherwise tracking comes before route calculation.
        if (active) {
            if (nav?.arrivedAt != null) {
                Button(
                    onClick = onFinish,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    colors = navigationPrimaryButtonColors()
                ) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Registrar resultado")
                }
            } else if (delivery.status == DeliveryStatus.PICKED_UP) {
                Button(
                    onClick = onStartRoute,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isBusy,
                    colors = navigationPrimaryButtonColors()
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Iniciar ruta")
                }
            } else if (delivery.status == DeliveryStatus.ON_ROUTE) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The requested flag decides between stopping guidance with
                    // onGuidanceChange(false) and starting it through startNavigation, which also
                    // moves the camera.
                    if (requested) {
                        Button(
                            onClick = { onGuidanceChange(false) },
                            modifier = Modifier
                                .weight(1.25f)
                                .heightIn(min = 52.dp),
                            enabled = !state.isBusy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = palette.button,
                                contentColor = palette.buttonForeground
                            )
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Detener")
                        }
                    } else {
                        Button(
                            onClick = startNavigation,
                            modifier = Modifier
                                .weight(1.25f)
                                .heightIn(min = 52.dp),
                            enabled = !state.isBusy,
                            colors = navigationPrimaryButtonColors()
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Iniciar")
                        }
                    }
                    // Arrival can be reported only with a known driver position and while no other
                    // operation or route load is running.
                    Button(
                        onClick = onArrive,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                        enabled = own != null && !state.isBusy && nav?.isLoading != true,
                        colors = navigationPrimaryButtonColors()
                    ) {
                        Icon(Icons.Default.Place, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("He llegado")
                    }
                }
            } else if (!state.isTracking) {
                Button(
                    onClick = onStartTracking,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isBusy,
                    colors = navigationPrimaryButtonColors()
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Iniciar seguimiento")
                }
            } else {
                // This is a forced request (true). It stays enabled even when a route exists; its
                // label then reports the route as prepared.
                Button(
                    onClick = { onRequestRoute(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isBusy && nav?.isLoading != true,
                    colors = navigationPrimaryButtonColors()
                ) {
                    Text(if (route == null) "Calcular ruta" else "Ruta preparada")
                }
            }
        }

        Text(
            if (nav?.arrivedAt != null) {
                "Confirma la entrega y el cobro por separado."
            } else {
                "Llegar y confirmar entrega son acciones distintas."
            },
            color = palette.foreground,
            style = navigationMapTextStyle(MaterialTheme.typography.labelSmall)
        )
        NavigationMapAttribution(onMap = true)
    }
}

/**
 * Uses the same rule as the action row's text label, so the icon-only locate button is announced
 * the same way as the full one.
 */
@Composable
private fun LocateIcon(mode: NavigationCameraMode, precisePosition: Boolean, palette: NavigationPalette) {
    Icon(
        Icons.Default.MyLocation,
        contentDescription = if (
            mode == NavigationCameraMode.DRIVER &&
            precisePosition
        ) {
            "Siguiendo mi posición"
        } else {
            "Recentrar"
        },
        tint = palette.foreground
    )
}

/*
 * The bottom sheet that shows the delivery
 * destination, the map controls, the route and offline status, and the
 * guidance messages.
 */
@Composable
private fun ColumnScope.NavigationDetails(
    delivery: Delivery,
    target: DeliveryDestination,
    own: MapPoint?,
    cameraMode: MutableState<NavigationCameraMode>,
    cameraRevision: MutableIntState,
    tilted: MutableState<Boolean>,
    nav: NavigationUiState?,
    presentation: NavigationPresentation,
    fresh: Boolean,
    state: DeliveryUiState,
    route: NavigationRoute?,
    voiceEnabled: MutableState<Boolean>,
    voiceState: State<NavigationVoiceState>,
    active: Boolean,
    requested: Boolean,
    showDetails: MutableState<Boolean>,
    routeMapDownloadStatus: String?,
    onSaveRouteMap: () -> Unit,
    onOpenOfflineMaps: () -> Unit,
    offline: Boolean,
    now: Long,
    onStartTracking: () -> Unit,
    onRequestRoute: (Boolean) -> Unit
) {
    // The sheet content scrolls on its own because the number of sections varies with workflow,
    // offline and demo state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, end = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Destino de ${delivery.code}",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text(delivery.address, style = MaterialTheme.typography.titleMedium)
        if (delivery.reference.isNotBlank()) Text(delivery.reference)
        // Locale.ROOT always prints a dot as the decimal mark with six decimals, whatever the
        // device locale; for example 1.5 and -2.25 print as 1.500000, -2.250000.
        Text("%.6f, %.6f".format(Locale.ROOT, target.latitude, target.longitude))
        // A PIN source is described as confirmed by the customer. Any other source is described as
        // a GPS capture, with its accuracy truncated by toInt, so 7.9 m prints as 7.
        Text(
            if (target.source == DestinationSource.PIN) "Punto confirmado por el cliente en el mapa"
            else "Capturada con GPS · precisión de origen ±${target.accuracyMeters?.toInt()} m",
            style = MaterialTheme.typography.bodySmall
        )
        // Each camera button in the sheet sets a mode, bumps the revision and closes the sheet, so
        // the result is visible on the map at once.
        OutlinedButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.DESTINATION
                cameraRevision.intValue++
                showDetails.value = false
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        ) { Text("Centrar en destino") }
        Text(
            "Mapa",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // Overview framing needs at least one point; the label changes depending on whether a
        // route exists.
        val hasMapPoints = own != null || route != null
        OutlinedButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.OVERVIEW
                cameraRevision.intValue++
                showDetails.value = false
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = hasMapPoints
        ) {
            Icon(
                Icons.Default.Route,
                contentDescription = null,
                modifier = Modifier.size(19.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(if (route != null) "Ver ruta completa" else "Ver puntos en el mapa")
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedButton(
                onClick = {
                    cameraMode.value = NavigationCameraMode.NORTH
                    cameraRevision.intValue++
                    showDetails.value = false
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)
            ) { Text("Norte") }
            // Toggling tilt also bumps the revision, so the map reapplies the camera with the new
            // pitch even when the mode is unchanged.
            FilledTonalIconToggleButton(
                checked = tilted.value,
                onCheckedChange = {
                    tilted.value = it
                    cameraRevision.intValue++
                },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("navigation-tilt-toggle")
            ) {
                Text(
                    text = if (tilted.value) "3D" else "2D",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.semantics {
                        contentDescription =
                            if (tilted.value) "Ver mapa en 2D" else "Ver mapa en 3D"
                    }
                )
            }
        }
        Text(
            "La moto señala la dirección del recorrido; no representa una brújula del teléfono.",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Navegación",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // Shown only when the delivery is open but guidance has not been requested, to mark the
        // map as a preview.
        if (active && !requested) {
            Text(
                "Vista previa sin guía. Pulsa Iniciar navegación para calcular o continuar el recorrido.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The automatic recalculation status and the navigation message are shown independently,
        // so both lines can appear together.
        nav?.autoRecalculationStatus?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        nav?.message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        // The foreground pause note takes precedence; the stale-GPS note appears only when the
        // screen is active, guidance is requested and the last fix is older than 15 seconds.
        if (presentation.isForegroundPaused) {
            Text(
                "La guía está suspendida porque esta pantalla no está activa. Se recupera al volver.",
                style = MaterialTheme.typography.bodySmall
            )
        } else if (requested && !fresh) {
            Text(
                "GPS sin actualizar. Indicaciones y llegada estimada en pausa; esperando una medición reciente.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Offers to share the location whenever the workflow is open and tracking is off,
        // independent of the footer's button chain.
        if (active && !state.isTracking) {
            OutlinedButton(
                onClick = onStartTracking,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !state.isBusy
            ) { Text("Iniciar compartición de ubicación") }
        }
        // With voice on, the line shows the controller's current message from its collected state;
        // with voice off, it explains how to turn voice on.
        Text(
            if (voiceEnabled.value) voiceState.value.message
            else "Voz desactivada. Puedes activarla con el botón del altavoz.",
            style = MaterialTheme.typography.bodySmall
        )
        // A manual recalculation forces the request (true) and closes the sheet. It is disabled
        // while a route load or another operation is running.
        if (active) {
            OutlinedButton(
                onClick = {
                    onRequestRoute(true)
                    showDetails.value = false
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = nav?.isLoading != true && !state.isBusy
            ) {
                Text(
                    if (route == null) "Calcular ruta manualmente"
                    else "Recalcular ruta manualmente"
                )
            }
            Text(
                "Al iniciar la navegación, el recálculo espera conexión y GPS confirmado cuando haga falta. No necesitas pulsar el recálculo manual para continuar.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (offline) {
            Text(
                "La guía usa la ruta guardada y el GPS de este teléfono. El tiempo es una estimación local; su actualización al cliente necesita Internet.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The saved-route expiry is shown only while offline and only if it is still in the
        // future.
        val validUntil = nav?.offlineValidUntil
            ?.takeIf { offline && it > now }
        if (validUntil != null) {
            // A short time format in the es-DO locale, so the expiry is written as a local clock
            // time.
            val formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale("es", "DO"))
            Text(
                "Ruta guardada disponible hasta ${formatter.format(Date(validUntil))}.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The offline map section is hidden in demo mode.
        if (!state.isDemo) {
            HorizontalDivider()
            Text(
                "Mapas sin conexión",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Descarga el mapa con conexión antes de salir. El mapa y la ruta guardada se gestionan por separado.",
                style = MaterialTheme.typography.bodySmall
            )
            if (active) {
                // Saving the route for offline use needs a route, a connection and no operation in
                // progress.
                OutlinedButton(
                    onClick = onSaveRouteMap,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = route != null && !offline && !state.isBusy
                ) { Text("Guardar ruta offline") }
            }
            // The download status comes from the caller and is shown only when it is not null or
            // blank.
            if (!routeMapDownloadStatus.isNullOrBlank()) {
                Text(routeMapDownloadStatus, style = MaterialTheme.typography.bodyMedium)
            }
            OutlinedButton(
                onClick = {
                    onOpenOfflineMaps()
                    showDetails.value = false
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            ) { Text("Descargar o actualizar mapa") }
        }
        Text(
            "Ruta para automóvil · sin tráfico en vivo. Tiempo aproximado según la ruta y el GPS vigente.",
            style = MaterialTheme.typography.bodySmall
        )
        // The closing note follows the same order as the footer: closed workflow, then recorded
        // arrival, then the default reminder.
        Text(
            text = when {
                !active -> "El reparto está cerrado. El punto se conserva como referencia."
                nav?.arrivedAt != null -> "Llegada registrada. El cobro y la entrega requieren su confirmación."
                else -> "Registrar la llegada avisa al cliente. La entrega y el cobro se confirman por separado."
            },
            style = MaterialTheme.typography.bodySmall
        )
        NavigationMapAttribution()
    }
}

private fun hideDetailsAndOpenOfflineMaps(
    onOpenOfflineMaps: () -> Unit,
    showDetails: MutableState<Boolean>
) {
    showDetails.value = false
    onOpenOfflineMaps()
}

/**
 * Draws a translucent panel in the palette's glass colour at NAVIGATION_GLASS_ALPHA. With both
 * elevations at zero, Material adds no tonal tint or shadow, so the colour stays exactly the
 * palette's.
 */
@Composable
fun NavigationGlassSurface(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val palette = navigationPalette()
    Surface(
        modifier = modifier,
        color = palette.glass.copy(alpha = NAVIGATION_GLASS_ALPHA),
        contentColor = palette.foreground,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        content = content
    )
}

/**
 * The primary actions use fixed yellow and ink colours in both palettes.
 */
@Composable
private fun navigationPrimaryButtonColors(): ButtonColors {
    return ButtonDefaults.buttonColors(
        containerColor = BandiYellow,
        contentColor = BandiInk
    )
}

/**
 * The card always has a dark BandiInk background with white content, whatever the palette. The
 * compact form reduces the corner radius from 22 dp to 16 dp, and the content shrinks its padding
 * and glyph to match.
 */
@Composable
fun NavigationManeuverCard(
    info: NavigationPresentation,
    guiding: Boolean,
    hasRoute: Boolean,
    compact: Boolean = false,
    contextLabel: String? = null,
    closed: Boolean = false
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("navigation-maneuver-card"),
        shape = RoundedCornerShape(if (compact) 16.dp else 22.dp),
        color = BandiInk,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        NavigationManeuverCardContent(compact, contextLabel, guiding, info, closed, hasRoute)
    }
}

@Composable
private fun NavigationManeuverCardContent(
    compact: Boolean,
    contextLabel: String?,
    guiding: Boolean,
    info: NavigationPresentation,
    closed: Boolean,
    hasRoute: Boolean
) {
    Column(
        modifier = Modifier.padding(if (compact) 10.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
        ) {
            // The glyph size follows the compact flag: 38 dp compact, 50 dp otherwise.
            ManeuverGlyph(
                type = info.maneuverType,
                modifier = Modifier.size(if (compact) 38.dp else 50.dp)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Status headline; earlier conditions take priority over later ones.
                Text(
                    text = when {
                        closed -> "REPARTO CERRADO"
                        info.isForegroundPaused -> "PANTALLA EN PAUSA"
                        info.isGpsApproximate -> "GPS APROXIMADO"
                        // The offline check comes before the recalculation label, so being off
                        // route without a connection reads as a connection problem rather than a
                        // recalculation in progress.
                        info.isOffRoute && info.isOffline -> "SIN CONEXIÓN"
                        info.isPreparing -> "PREPARANDO NAVEGACIÓN"
                        info.isOffRoute -> "RECÁLCULO"
                        info.isGpsStale -> "GPS SIN ACTUALIZAR"
                        info.isPaused -> "ESPERANDO INDICACIONES"
                        info.isPreview -> "SIN GUÍA · VISTA PREVIA"
                        // While guiding, the distance to the next maneuver is the headline;
                        // without a distance, the headline simply asks the driver to follow the
                        // route.
                        guiding -> info.maneuverDistance ?: "SIGUE LA RUTA"
                        hasRoute -> "RUTA PREPARADA"
                        else -> "PUNTO DEL CLIENTE"
                    },
                    color = BandiYellow,
                    style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = info.instruction,
                    style = if (compact) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The street line is skipped when it is blank, and also in compact preview mode,
                // to keep the compact card short.
                if (!info.street.isNullOrBlank() && !(compact && info.isPreview)) {
                    Text(
                        text = info.street,
                        color = Color(0xFFE2E4E0),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The exit number is shown only for codes 7 and 8, the same codes that
                // maneuverLabel and ManeuverGlyph treat as roundabouts.
                if (info.exitNumber != null && info.maneuverType in setOf(7, 8)) {
                    Text(
                        text = "Salida ${info.exitNumber}",
                        color = BandiYellow,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }

        // The optional context label is the demo or offline note chosen by the layout.
        if (contextLabel != null) {
            Text(
                text = contextLabel,
                color = BandiYellow,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The next maneuver after the current one appears only on the full card during guidance
        // and only when its instruction is not blank.
        if (!compact && guiding && !info.followingInstruction.isNullOrBlank()) {
            HorizontalDivider(color = Color.White.copy(alpha = 0.15f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "DESPUÉS",
                    color = Color(0xFFE2E4E0),
                    style = MaterialTheme.typography.labelSmall
                )
                ManeuverGlyph(
                    type = info.followingManeuverType,
                    modifier = Modifier.size(20.dp)
                )
                Text(
                    text = info.followingInstruction,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * In the dark palette the notice reuses the button colour; in the light palette it uses a fixed
 * pale colour so it stands apart from the glass.
 */
@Composable
fun NavigationOfflineNotice(hasRoute: Boolean) {
    val palette = navigationPalette()
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (palette == DarkNavigationPalette) palette.button else Color(0xFFFFEDB3),
        contentColor = palette.buttonForeground
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("navigation-offline-notice"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Text(
                text = if (hasRoute) "Sin Internet · Ruta guardada" else "Sin Internet",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Trip summary: arrival estimate and guidance line on the left, distance and
// approximate arrival time on the right (hidden once the arrival is registered).
@Composable
fun NavigationTripSummary(
    info: NavigationPresentation,
    guiding: Boolean,
    hasRoute: Boolean,
    arrived: Boolean,
    compact: Boolean = false,
    onMap: Boolean = false,
) {
    // The ETA and detail styles are chosen by the compact flag. With onMap set, every text gets
    // the map shadow and the ETA uses the palette's eta colour.
    val palette = navigationPalette()
    val etaStyle = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall
    val detailStyle = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium
    Row(
        modifier = Modifier.fillMaxWidth().testTag("navigation-trip-summary"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = when {
                    arrived -> "Llegada registrada"
                    // In compact mode, an offline estimate that is not paused gets a local suffix,
                    // marking it as computed on the phone.
                    compact && info.isOffline && !info.isPaused -> "${info.minutes} · local"
                    else -> info.minutes
                },
                style = if (onMap) navigationMapTextStyle(etaStyle) else etaStyle,
                fontWeight = FontWeight.ExtraBold,
                color = if (onMap) palette.eta else MaterialTheme.colorScheme.secondary,
            )
            // In compact mode with an active route the guidance line is omitted.
            if (!(compact && !arrived && hasRoute)) {
                Text(
                    text = when {
                        // Priority: a recorded arrival, then a paused estimate, then guidance
                        // (local or remote wording by offline state), then a prepared route, and
                        // otherwise a prompt to calculate one.
                        arrived -> "Confirma la entrega por separado"
                        info.isPaused -> "Estimación en pausa"
                        guiding -> if (info.isOffline) "Tiempo aproximado local" else "Tiempo restante aproximado"
                        hasRoute -> "Duración prevista del recorrido"
                        else -> "Calcula la ruta para ver el tiempo"
                    },
                    style = if (onMap) {
                        navigationMapTextStyle(MaterialTheme.typography.labelMedium)
                    } else {
                        MaterialTheme.typography.labelMedium
                    },
                    maxLines = if (compact) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The distance column is dropped once the arrival is recorded, because there is nothing
        // left to travel.
        if (!arrived) {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = info.distance,
                    style = if (onMap) navigationMapTextStyle(detailStyle) else detailStyle,
                    fontWeight = FontWeight.Bold,
                )
                // An arrival time is shown when the presentation has one. Otherwise a compact
                // summary with a route explains why it is missing: a preview, or a paused
                // estimate.
                if (info.arrivalTime != null) {
                    Text(
                        text = "Llegada aprox. ${info.arrivalTime}",
                        style = if (onMap) {
                            navigationMapTextStyle(MaterialTheme.typography.labelSmall)
                        } else {
                            MaterialTheme.typography.labelSmall
                        },
                    )
                } else if (compact && hasRoute) {
                    Text(
                        text = if (info.isPreview) "Vista previa" else "Estimación en pausa",
                        style = if (onMap) {
                            navigationMapTextStyle(MaterialTheme.typography.labelSmall)
                        } else {
                            MaterialTheme.typography.labelSmall
                        },
                    )
                }
            }
        }
    }
}

/**
 * A two-line summary for compact viewports, with both lines limited to one line and ellipsised.
 */
@Composable
private fun NavigationCompactTripSummary(
    info: NavigationPresentation,
    hasRoute: Boolean,
    arrived: Boolean,
) {
    val palette = navigationPalette()
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // The same ETA rule as the full summary's compact mode: an offline estimate that is not
        // paused gets the local suffix.
        Text(
            if (arrived) {
                "Llegada registrada"
            } else if (info.isOffline && !info.isPaused) {
                "${info.minutes} · local"
            } else {
                info.minutes
            },
            color = palette.eta,
            style = navigationMapTextStyle(MaterialTheme.typography.titleMedium),
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            when {
                arrived -> "Confirma la entrega por separado"
                // Order: a recorded arrival, then distance with arrival time, for example
                // "<distance> · <time> aprox.", then preview or paused notes when a route exists,
                // and otherwise distance alone.
                info.arrivalTime != null -> "${info.distance} · ${info.arrivalTime} aprox."
                hasRoute && info.isPreview -> "${info.distance} · Vista previa"
                hasRoute && info.isPaused -> "Estimación en pausa"
                else -> info.distance
            },
            style = navigationMapTextStyle(MaterialTheme.typography.labelSmall),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Builds the credit line for the map data, tiles and routing as tappable URL links joined by
 * separators. On the map it uses the shadowed style and the palette foreground; in the sheet it
 * uses the theme's variant colour.
 */
@Composable
private fun NavigationMapAttribution(onMap: Boolean = false) {
    val palette = navigationPalette()
    Text(
        buildAnnotatedString {
            withLink(LinkAnnotation.Url("https://openfreemap.org/")) { append("OpenFreeMap") }
            append(" · © ")
            withLink(LinkAnnotation.Url("https://openmaptiles.org/")) { append("OpenMapTiles") }
            append(" · © ")
            withLink(LinkAnnotation.Url("https://www.openstreetmap.org/copyright")) { append("OpenStreetMap") }
            append(" · ")
            withLink(LinkAnnotation.Url("https://openrouteservice.org/")) { append("openrouteservice") }
        },
        style = if (onMap) {
            navigationMapTextStyle(MaterialTheme.typography.labelSmall)
        } else {
            MaterialTheme.typography.labelSmall
        },
        color = if (onMap) palette.foreground else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Maps integer maneuver codes to Spanish labels: 0, 2, 4 and 12 are left turns, 1, 3, 5 and 13 are
 * right turns, 7 and 8 are roundabouts, 9 is a U-turn and 10 is the destination. Any other code,
 * including null, falls back to continuing on the route. ManeuverGlyph uses the same sets, so the
 * drawing and its description agree.
 */
fun maneuverLabel(type: Int?): String = when (type) {
    0, 2, 4, 12 -> "Giro a la izquierda"
    1, 3, 5, 13 -> "Giro a la derecha"
    7, 8 -> "Rotonda"
    9 -> "Cambio de sentido"
    10 -> "Destino cercano"
    else -> "Continuar por la ruta"
}

@Composable
fun ManeuverGlyph(type: Int?, modifier: Modifier = Modifier) {
    // 10: se muestra el icono de ubicación en lugar de una flecha dibujada
    if (type == 10) {
        Icon(
            imageVector = Icons.Default.LocationOn,
            contentDescription = maneuverLabel(type),
            modifier = modifier,
            tint = BandiYellow
        )
        return
    }

    // The canvas has no content of its own for accessibility, so its description is attached
    // through semantics using the same label text.
    Canvas(
        modifier = modifier.semantics {
            contentDescription = maneuverLabel(type)
        }
    ) {
        // Every coordinate is a fraction of the canvas size, so one drawing scales to the 20, 38
        // and 50 dp sizes used by the cards.
        val w = size.width
        val h = size.height
        val path = Path()

        // These sets match maneuverLabel's left and right groups, so a code listed there as a turn
        // is also drawn as one.
        val isLeft = type in setOf(0, 2, 4, 12)
        val isRight = type in setOf(1, 3, 5, 13)

        // 9: giro en U en forma de horquilla
        if (type == 9) {
            // The hairpin goes up the left quarter, curves over the top and comes down the right
            // quarter, where the arrowhead points downward.
            path.moveTo(w * 0.25f, h * 0.9f)
            path.lineTo(w * 0.25f, h * 0.4f)
            path.cubicTo(w * 0.25f, 0f, w * 0.75f, 0f, w * 0.75f, h * 0.4f)
            path.lineTo(w * 0.75f, h * 0.8f)
            // Cabeza de flecha
            path.moveTo(w * 0.55f, h * 0.6f)
            path.lineTo(w * 0.75f, h * 0.8f)
            path.lineTo(w * 0.95f, h * 0.6f)
        }
        // Giros a izquierda/derecha
        else if (isLeft || isRight) {
            // The arm ends at tipX, which is also the arrow tip. The barbs sit 0.2w back toward
            // the centre, so a left turn has its tip at 0.15w and barbs at 0.35w.
            val tipX = if (isLeft) 0.15f else 0.85f
            val barbX = if (isLeft) 0.35f else 0.65f

            path.moveTo(w * 0.5f, h * 0.9f)
            path.lineTo(w * 0.5f, h * 0.5f)
            // The stem rises from the bottom centre to mid-height, then bends with a quadratic
            // curve toward the tip at 30% height.
            path.quadraticTo(w * 0.5f, h * 0.3f, w * tipX, h * 0.3f)

            // Cabeza de flecha
            path.moveTo(w * barbX, h * 0.1f)
            path.lineTo(w * tipX, h * 0.3f)
            path.lineTo(w * barbX, h * 0.5f)
        } else if (type in setOf(7, 8)) {
            // Círculo con flecha de salida hacia arriba a la derecha
            drawCircle(
                color = BandiYellow,
                radius = w * 0.25f,
                center = Offset(w * 0.5f, h * 0.45f),
                style = Stroke(width = 5.dp.toPx())
            )
            path.moveTo(w * 0.5f, h * 0.95f)
            path.lineTo(w * 0.5f, h * 0.7f)
            path.moveTo(w * 0.65f, h * 0.25f)
            path.lineTo(w * 0.9f, h * 0.05f)
            path.moveTo(w * 0.68f, h * 0.05f)
            path.lineTo(w * 0.9f, h * 0.05f)
            path.lineTo(w * 0.9f, h * 0.27f)
        } else {
            // Recto
            path.moveTo(w * 0.5f, h * 0.9f)
            path.lineTo(w * 0.5f, h * 0.15f)
            // Cabeza de flecha
            path.moveTo(w * 0.2f, h * 0.43f)
            path.lineTo(w * 0.5f, h * 0.13f)
            path.lineTo(w * 0.8f, h * 0.43f)
        }

        // One stroke draws whichever path was built. Round caps soften the line ends, and the 5 dp
        // width is fixed, so it is thicker relative to the small 20 dp glyph than to the 50 dp
        // one.
        drawPath(
            path = path,
            color = BandiYellow,
            style = Stroke(
                width = 5.dp.toPx(),
                cap = StrokeCap.Round
            )
        )
    }
}

// Main layout of the navigation map screen. It lays out the map viewport, the safe-area inset,
// the top and bottom overlays with their maneuver and footer content, and reports the measured
// overlay heights back to the caller.
@Composable
private fun BoxWithConstraintsScope.DeliveryNavigationScreenLayout(
    onOverlayHeightsChanged: ((Int, Int) -> Unit)?,
    renderNativeMap: Boolean,
    scope: String,
    target: DeliveryDestination,
    route: NavigationRoute?,
    precisePosition: Boolean,
    progress: RouteProgress?,
    state: DeliveryUiState,
    own: MapPoint?,
    cameraModeState: MutableState<NavigationCameraMode>,
    nativeStyleJsonOverride: String?,
    palette: NavigationPalette,
    cameraRevisionState: MutableIntState,
    tiltedState: MutableState<Boolean>,
    nav: NavigationUiState?,
    onBackToDeliveries: () -> Unit,
    active: Boolean,
    guiding: Boolean,
    requested: Boolean,
    offline: Boolean,
    presentation: NavigationPresentation,
    showDetailsState: MutableState<Boolean>,
    onFinish: () -> Unit,
    delivery: Delivery,
    onStartRoute: () -> Unit,
    onStartTracking: () -> Unit,
    onRequestRoute: (Boolean) -> Unit,
    voiceEnabledState: MutableState<Boolean>,
    onSetGuidance: (Boolean) -> Unit,
    startNavigation: () -> Unit,
    onArrive: () -> Unit,
) {
    // The camera mode is delegated as a var because the map's callback writes FREE back into the
    // shared state.
    var cameraMode by cameraModeState
    val cameraRevision by cameraRevisionState
    val tilted by tiltedState

    // Viewports 520 dp tall or less use the compact arrangement: no action row, and locate and
    // options move into the footer.
    val compactViewport = maxHeight <= 520.dp
    val density = LocalDensity.current
    // Overlay heights are kept in pixels as reported by onSizeChanged. They start at zero until
    // the first layout pass measures the overlays.
    var topOverlayHeight by remember { mutableIntStateOf(0) }
    var bottomOverlayHeight by remember { mutableIntStateOf(0) }
    // Space left for both overlays once a minimum strip of map stays visible.
    val panelBudget = (maxHeight - 96.dp).coerceAtLeast(0.dp)
    // Each overlay gets the smaller of 39% of the height and half the remaining budget. For a
    // height of 800 dp, the budget is 704 dp, half is 352 dp and 39% is 312 dp, so the limit is
    // 312 dp. For 400 dp, the budget is 304 dp, half is 152 dp and 39% is 156 dp, so the limit is
    // 152 dp.
    val topLimit = minOf(maxHeight * 0.39f, panelBudget / 2)
    val bottomLimit = minOf(maxHeight * 0.39f, panelBudget / 2)

    // Reports the current heights after every successful composition, starting with 0 and 0. When
    // onSizeChanged stores new heights, the next composition reports them.
    SideEffect {
        onOverlayHeightsChanged?.invoke(topOverlayHeight, bottomOverlayHeight)
    }

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().testTag("navigation-map-viewport")) {
            if (renderNativeMap) {
                // key(scope) throws away the map and its remembered state and creates a fresh one
                // whenever the delivery scope changes, so a new delivery or version starts with a
                // new map.
                key(scope) {
                    // Arguments are positional. The follow flag is true only for driver mode with
                    // a precise fix. Bearing, route fraction and matched point are withheld while
                    // progress is off route, and the fraction defaults to 0.0. The overlay heights
                    // are passed in, and the lambda the map may call switches the camera to FREE.
                    NativePointMap(
                        MapPoint(target.latitude, target.longitude),
                        own,
                        route?.geometry ?: emptyList(),
                        cameraMode == NavigationCameraMode.DRIVER && precisePosition,
                        Modifier.fillMaxSize(),
                        cameraMode,
                        cameraRevision,
                        progress?.takeIf { !it.isOffRoute }?.bearingDegrees,
                        progress?.takeIf { !it.isOffRoute }?.routeFraction ?: 0.0,
                        progress?.takeIf { !it.isOffRoute }?.matchedPoint,
                        topOverlayHeight,
                        bottomOverlayHeight,
                        { cameraMode = NavigationCameraMode.FREE },
                        tilted,
                        gpsAccuracyMeters = state.gpsAccuracyMeters,
                        nativeStyleJsonOverride = nativeStyleJsonOverride,
                    )
                }
            } else {
                // When the native map is not rendered, a plain background in the palette's tone
                // fills the viewport.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(if (palette == DarkNavigationPalette) 0xFF182826 else 0xFFD7DED1))
                )
            }
        }

        // An empty box padded by the measured overlay heights marks the uncovered map area; the
        // pixel heights are converted to dp with the current density.
        Box(
            Modifier
                .fillMaxSize()
                .padding(
                    top = with(density) { topOverlayHeight.toDp() },
                    bottom = with(density) { bottomOverlayHeight.toDp() },
                )
                .testTag("navigation-safe-area")
        )

        // heightIn comes before onSizeChanged, so the reported height is the clamped one, and
        // verticalScroll comes after, so content taller than the limit scrolls instead of growing
        // the overlay.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .heightIn(max = topLimit)
                .onSizeChanged { topOverlayHeight = it.height }
                .verticalScroll(rememberScrollState())
                .testTag("navigation-top-overlay")
        ) {
            NavigationGlassSurface(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The back button keeps a 48 dp minimum touch height even though its padding
                    // is reduced.
                    TextButton(
                        onClick = onBackToDeliveries,
                        modifier = Modifier.heightIn(min = 48.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = palette.foreground),
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) {
                        Text("Volver")
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Hacia el cliente",
                            Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = navigationMapTextStyle(MaterialTheme.typography.titleMedium),
                        )
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = palette.button,
                            contentColor = palette.buttonForeground,
                        ) {
                            // The status chip uses its own priority: a closed workflow, a recorded
                            // arrival, guidance with a precise fix, a pending request, a route
                            // preview, and otherwise just the delivery point.
                            Text(
                                when {
                                    !active -> "Reparto cerrado"
                                    nav?.arrivedAt != null -> "Llegada registrada"
                                    guiding && precisePosition -> "Guía activa"
                                    requested -> "Preparando guía"
                                    route != null -> "Vista previa"
                                    else -> "Punto de entrega"
                                },
                                Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
            Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp)) {
                // The card is always compact here. The demo note outranks the offline notes, and
                // the card is marked closed when the workflow is not active.
                NavigationManeuverCard(
                    presentation,
                    guiding,
                    route != null,
                    true,
                    when {
                        state.isDemo -> "DEMOSTRACIÓN · Recorrido ficticio"
                        offline && route != null -> "Sin Internet · Ruta guardada"
                        offline -> "Sin Internet"
                        else -> null
                    },
                    !active,
                )
            }
            // A thin progress bar appears under the card while a route is loading or being
            // recovered.
            if (nav?.isLoading == true || nav?.isRecoveringRoute == true) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
            }
        }

        // This column caps its height at bottomLimit but does not scroll. Instead, the footer uses
        // weight(1f, fill = false), so it shrinks to the space left under the cap and
        // NavigationControls scrolls inside it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = bottomLimit)
                .onSizeChanged { bottomOverlayHeight = it.height }
                .testTag("navigation-bottom-overlay")
        ) {
            // The action row is left out of compact viewports, where NavigationControls shows its
            // icon-only locate and options buttons instead.
            if (!compactViewport) {
                NavigationGlassSurface(Modifier.fillMaxWidth()) {
                    NavigationActionRow(
                        own = own, palette = palette, cameraMode = cameraModeState, cameraRevision = cameraRevisionState,
                        route = route, showDetails = showDetailsState, precisePosition = precisePosition,
                    )
                }
            }
            NavigationGlassSurface(
                Modifier.fillMaxWidth().weight(1f, fill = false).testTag("navigation-footer")
            ) {
                NavigationControls(
                    active = active, nav = nav, onFinish = onFinish, delivery = delivery, state = state, onStartRoute = onStartRoute, onStartTracking = onStartTracking, onRequestRoute = onRequestRoute,
                    palette = palette, compactViewport = compactViewport, own = own, cameraMode = cameraModeState, cameraRevision = cameraRevisionState, showDetails = showDetailsState,
                    route = route, voiceEnabled = voiceEnabledState, presentation = presentation, guiding = guiding, precisePosition = precisePosition, requested = requested,
                    onGuidanceChange = onSetGuidance, startNavigation = startNavigation, onArrive = onArrive,
                )
            }
        }
    }
}

// Static composable content slots of the navigation map screen.
internal object NavigationMapScreenSingletons {
    /**
     * Reusable button content for RowScope buttons. The icons carry no description so the visible
     * text is what gets announced, and the text uses the map shadow style.
     */
    internal val backToDeliveriesLabel: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Default.ArrowBack,
            contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Mis entregas",
            style = navigationMapTextStyle(LocalTextStyle.current))
    }
    internal val recordDeliveryAndPaymentLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Registrar entrega y cobro") }
    internal val startRouteLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Empezar ruta") }
    internal val pauseNavigationLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Pausar navegación", maxLines = 2) }
    internal val startNavigationLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Iniciar navegación", maxLines = 2) }
    internal val arrivedLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Llegué al destino", maxLines = 2) }
    internal val enableRouteGpsLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Activar GPS para mi ruta") }
    internal val showCustomerPointLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Ver punto del cliente") }
    /**
     * Unlike the other labels, the north icon has its own description, so it is announced
     * separately from the visible text.
     */
    internal val northUpLabel: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(19.dp),
            imageVector = Icons.Default.Explore,
            contentDescription = "Orientar mapa al norte")
        Spacer(Modifier.width(8.dp))
        Text(text = "Norte")
    }
    internal val repeatedEnableRouteGpsLabel: @Composable @UiComposable RowScope.() -> Unit = { Text(text = "Activar GPS para mi ruta") }
    internal val manageSavedMapsLabel: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Default.Map,
            contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Administrar mapas guardados")
    }
    internal val saveRouteMapLabel: @Composable @UiComposable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            imageVector = Icons.Default.Download,
            contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Guardar mapa de esta ruta")
    }
}
