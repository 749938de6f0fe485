package com.bravatro.delivery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryDestination
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.RouteProgress
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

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
    var cameraMode by cameraModeState
    val cameraRevision by cameraRevisionState
    val tilted by tiltedState

    // At or below 520dp the details panel is dropped and the footer is told to use its compact
    // form.
    val compactViewport = maxHeight <= 520.dp
    val density = LocalDensity.current
    // Measured overlay heights in pixels. They stay 0 until the first onSizeChanged callback, so
    // the first frame treats the whole map as uncovered.
    var topOverlayHeight by remember { mutableIntStateOf(0) }
    var bottomOverlayHeight by remember { mutableIntStateOf(0) }
    // Space left for both overlays once a minimum strip of map stays visible.
    val panelBudget = (maxHeight - 96.dp).coerceAtLeast(0.dp)
    // Each overlay gets the smaller of 39% of the screen and half the budget. At 800dp that is
    // min(312, 352) = 312dp; at 400dp it is min(156, 152) = 152dp. Below 96dp both limits are 0.
    val topLimit = minOf(maxHeight * 0.39f, panelBudget / 2)
    val bottomLimit = minOf(maxHeight * 0.39f, panelBudget / 2)

    // Runs after every successful composition, so the caller always gets the latest measured
    // heights. It receives 0, 0 before the first measurement.
    SideEffect {
        onOverlayHeightsChanged?.invoke(topOverlayHeight, bottomOverlayHeight)
    }

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().testTag("navigation-map-viewport")) {
            if (renderNativeMap) {
                // A new scope discards the map and everything it remembered, then builds a fresh
                // one.
                key(scope) {
                    // Bearing, matched point and route fraction are only passed while on route.
                    // Off route they fall back to null and 0.0, so the map does not follow a stale
                    // match. Position following needs both driver mode and a precise fix, and any
                    // map gesture switches the camera to FREE.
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
                // Plain background shown when the native map is not rendered, tinted by palette.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(if (palette == DarkNavigationPalette) 0xFF182826 else 0xFFD7DED1))
                )
            }
        }

        // This box has no content. Padding by the overlay heights, converted from pixels to dp,
        // leaves only the map area the overlays do not cover.
        Box(
            Modifier
                .fillMaxSize()
                .padding(
                    top = with(density) { topOverlayHeight.toDp() },
                    bottom = with(density) { bottomOverlayHeight.toDp() },
                )
                .testTag("navigation-safe-area")
        )

        // onSizeChanged comes after heightIn and before verticalScroll. The reported height is the
        // capped, visible height, not the full scrollable content.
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
                            Text(
                                when {
                                    // The order of these checks sets the priority. A closed
                                    // delivery wins over arrival, and guidance without a precise
                                    // fix falls through to the requested or preview labels.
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
                NavigationManeuverCard(
                    presentation,
                    guiding,
                    route != null,
                    true,
                    when {
                        // The demo label overrides the offline labels. Offline with a route shows
                        // that a saved route is in use.
                        state.isDemo -> "DEMOSTRACIÓN · Recorrido ficticio"
                        offline && route != null -> "Sin Internet · Ruta guardada"
                        offline -> "Sin Internet"
                        else -> null
                    },
                    !active,
                )
            }
            // The bar shows while loading or while recovering the route. With nav null it is
            // hidden.
            if (nav?.isLoading == true || nav?.isRecoveringRoute == true) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
            }
        }

        // The bottom overlay does not scroll. Its content has to fit within bottomLimit.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = bottomLimit)
                .onSizeChanged { bottomOverlayHeight = it.height }
                .testTag("navigation-bottom-overlay")
        ) {
            if (!compactViewport) {
                NavigationGlassSurface(Modifier.fillMaxWidth()) {
                    deliveryDetailsContent(
                        own, palette, cameraModeState, cameraRevisionState, route, showDetailsState,
                        precisePosition,
                    )
                }
            }
            // weight with fill = false lets the footer shrink to the space the details panel
            // leaves, without stretching to fill it.
            NavigationGlassSurface(
                Modifier.fillMaxWidth().weight(1f, fill = false).testTag("navigation-footer")
            ) {
                deliveryFooterContent(
                    active, nav, onFinish, delivery, state, onStartRoute, onStartTracking, onRequestRoute,
                    palette, compactViewport, own, cameraModeState, cameraRevisionState, showDetailsState,
                    route, voiceEnabledState, presentation, guiding, precisePosition, requested,
                    onSetGuidance, startNavigation, onArrive,
                )
            }
        }
    }
}
