/*
 * Shows the delivery navigation screen with a fixed, fictional order, route, driver and progress,
 * so the map area can be checked visually, and reports that area's screen position to whatever
 * code holds the activity. The Compose state fields `moving`, `appearanceMode` and `tick` trigger
 * recomposition. `setMotion` lets a once-per-second loop advance `tick`, which moves the car, and
 * `setAppearance` switches the theme. On each layout the map `Box` writes its screen rectangle
 * into `viewport`, and the navigation screen reports its overlay heights. `mapBounds` and
 * `safeBounds` read these volatile fields.
 */
package com.bravatro.delivery.ui

import android.graphics.Rect
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryDestination
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.DestinationSource
import com.bravatro.delivery.core.Driver
import com.bravatro.delivery.core.DriverType
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.NavigationStep
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.core.RouteProgress
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

class PremiumNavigationRenderActivity : ComponentActivity() {
    /**
     * Read during composition only by the tick loop, which advances `tick` only while this is
     * true.
     */
    private var moving by mutableStateOf(false)
    private var appearanceMode by mutableStateOf(BandiAppearanceMode.DARK)
    /**
     * Counts the ticks taken while moving. Each tick moves the car by 0.000006 latitude and
     * 0.000004 longitude, so at tick 10 the car is at (0.00006, 0.00004).
     */
    private var tick by mutableIntStateOf(0)
    /**
     * Volatile because layout callbacks write it and the public getters read it. It stays null
     * until the map `Box` has been laid out once.
     */
    @Volatile
    private var viewport: Rect? = null
    /**
     * Stays zero until `onOverlayHeightsChanged` first fires. `safeBounds` subtracts these values
     * directly from the pixel viewport.
     */
    @Volatile
    private var topOverlay = 0
    @Volatile
    private var bottomOverlay = 0

    fun setMotion(enabled: Boolean) { moving = enabled }
    fun setAppearance(mode: BandiAppearanceMode) { appearanceMode = mode }
    /**
     * Returns a new `Rect` built from the stored one, so callers cannot change `viewport` through
     * the result.
     */
    fun mapBounds(): Rect? = viewport?.let(::Rect)

    // Map viewport minus the top and bottom overlays, available only once both insets are known.
    fun safeBounds(): Rect? = viewport?.takeIf {
        // With viewport (0, 100, 1080, 2000), top overlay 200 and bottom overlay 300, the result
        // is (0, 300, 1080, 1700).
        topOverlay > 0 && bottomOverlay > 0
    }?.let {
        Rect(it.left, it.top + topOverlay, it.right, it.bottom - bottomOverlay)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BandiTheme(appearanceMode) {
                Surface(Modifier.fillMaxSize().systemBarsPadding(), color = MaterialTheme.colorScheme.background) {
                    Column(Modifier.fillMaxSize()) {
                        Text(
                            "Bandi Delivery · PRUEBA VISUAL FICTICIA",
                            Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        // Read again on every recomposition, so each tick refreshes the route
                        // timestamps, the progress timestamp and the GPS timestamp.
                        val now = System.currentTimeMillis()
                        // Starts at (0.0, 0.0), the first point of the route geometry, and moves
                        // toward the destination at (0.01, 0.01) as `tick` grows.
                        val carPoint = RoutePoint(tick * 0.000006, tick * 0.000004)
                        val destinationPoint = RoutePoint(0.01, 0.01)
                        // Fictional delivery marked `ON_ROUTE`, with a PIN-sourced destination at
                        // `destinationPoint`.
                        val delivery = Delivery(
                            id = "graphic-order", code = "PRUEBA", driverId = "graphic-driver",
                            customerName = "Cliente ficticio", phone = "", address = "Dirección de prueba",
                            reference = "", notes = "", items = listOf("Producto ficticio"),
                            amountDueMinor = 0L, currency = "DOP", status = DeliveryStatus.ON_ROUTE, version = 1,
                            kitchenReady = true, assignedAt = 1, updatedAt = 1,
                            destination = DeliveryDestination(
                                destinationPoint.latitude,
                                destinationPoint.longitude,
                                null,
                                DestinationSource.PIN,
                                null,
                                1L
                            )
                        )
                        // The geometry is a straight two-point line from the origin to the
                        // destination. It expires 1_800_000 ms (30 minutes) after `now`.
                        val route = NavigationRoute(
                            id = "graphic-route", assignmentId = delivery.id, assignmentVersion = 1,
                            destinationRevision = 0L, geometry = listOf(RoutePoint(0.0, 0.0), destinationPoint),
                            steps = listOf(NavigationStep("Gira a la derecha", 100.0, 60.0, 0, 1, 1, "Calle ficticia")),
                            distanceMeters = 1500.0, durationSeconds = 240.0,
                            calculatedAt = now, expiresAt = now + 1_800_000
                        )
                        val driver = Driver("graphic-driver", "Prueba", DriverType.OWN)
                        val deliveries = listOf(delivery)
                        // All fields are fixed, so the instruction and distance panels do not
                        // change while the car moves.
                        val progress = RouteProgress(
                            distanceFromRouteMeters = 4.0,
                            remainingMeters = 1_200.0,
                            remainingSeconds = 240.0,
                            instruction = "Continúa",
                            shouldRecalculate = false,
                            nextInstruction = "Gira a la derecha",
                            distanceToManeuverMeters = 180.0,
                            stepIndex = 0,
                            streetName = "Calle ficticia",
                            locationCapturedAt = now,
                            positionAccuracyMeters = 5.0
                        )
                        // Selects the delivery, marks navigation as guiding and tracking as
                        // active, and takes the GPS position from `carPoint`.
                        val state = DeliveryUiState(
                            currentDriver = driver, deliveries = deliveries,
                            selectedDeliveryId = delivery.id,
                            navigation = NavigationUiState(
                                deliveryId = delivery.id, version = 1, route = route,
                                isGuiding = true, progress = progress),
                            isLoading = false,
                            gpsLatitude = carPoint.latitude,
                            gpsLongitude = carPoint.longitude,
                            gpsAccuracyMeters = 5f,
                            gpsUpdatedAt = now,
                            isTracking = true
                        )
                        val view = LocalView.current
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .onGloballyPositioned { coordinates ->
                                    val topLeft = coordinates.positionInRoot()
                                    // `positionInRoot` is relative to the Compose root, so the
                                    // host view's on-screen location is added to get screen
                                    // coordinates.
                                    val origin = IntArray(2)
                                    view.getLocationOnScreen(origin)
                                    // For example, with the view at screen (0, 63) and the box at
                                    // root (0, 120), top becomes 183 and the rectangle spans 183
                                    // to 183 plus the box height.
                                    val left = origin[0] + topLeft.x.roundToInt()
                                    val top = origin[1] + topLeft.y.roundToInt()
                                    // Replaced on every global positioning, so the stored bounds
                                    // follow the latest layout.
                                    viewport = Rect(
                                        left, top,
                                        left + coordinates.size.width, top + coordinates.size.height
                                    )
                                }
                        ) {
                            // Every action callback is a no-op, so the screen's buttons do nothing
                            // here. `STYLE` replaces the map style.
                            DeliveryNavigationScreen(
                                delivery = delivery,
                                state = state,
                                onBackToDeliveries = {},
                                onStartTracking = {},
                                onStartRoute = {},
                                onArrive = {},
                                onRequestRoute = {},
                                onSetGuidance = {},
                                onFinish = {},
                                nativeStyleJsonOverride = STYLE,
                                onOverlayHeightsChanged = { top, bottom ->
                                    topOverlay = top
                                    bottomOverlay = bottom
                                }
                            )
                        }
                    }
                }
                // Keyed on `Unit`, so it starts once and is cancelled when the composition leaves.
                // After a one-second wait it checks `moving` each second and increments `tick`
                // only while it is true.
                LaunchedEffect(Unit) {
                    delay(1_000)
                    while (true) {
                        if (moving) tick += 1
                        delay(1_000)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These three values equal the red, green and blue components of the style's `#224466`
         * background, so a caller can compare rendered pixels against them.
         */
        const val BACKGROUND_RED = 0x22
        const val BACKGROUND_GREEN = 0x44
        const val BACKGROUND_BLUE = 0x66
        /**
         * A version 8 style with no sources and one background layer, so the map draws only a
         * solid color.
         */
        private const val STYLE = """{"version":8,"sources":{},"layers":[{"id":"local-render-background","type":"background","paint":{"background-color":"#224466"}}]}"""
    }
}
