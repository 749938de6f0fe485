/*
 * Draws a point map on a plain background with a courier marker that can be made to circle a fixed
 * spot, and offers methods to drive and inspect it. The setter methods write Compose state, which
 * recomposes the screen. A coroutine started with the content adds one to tick every 250 ms while
 * moving is true, and each tick moves the map center and turns the courier bearing. A layout
 * callback stores the map area's screen rectangle in a volatile field so that mapBoundsOnScreen
 * can read it from another thread.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class MarkerRenderTestActivity : ComponentActivity() {
    /**
     * The ticking loop reads this state on every pass, so toggling it pauses or resumes movement
     * without restarting the coroutine; tick keeps its value while paused.
     */
    internal var moving by mutableStateOf(false)
        private set
    /**
     * Only the map's layout direction follows this flag; the two header texts keep the surrounding
     * direction.
     */
    private var rightToLeft by mutableStateOf(false)
    /**
     * Drives both the center position and the bearing: 80 ticks make one full circle and one full
     * bearing turn, which is 20 seconds at one tick per 250 ms.
     */
    internal var tick by mutableIntStateOf(0)
    @Volatile private var mapRect: Rect? = null

    fun setMotion(enabled: Boolean) { moving = enabled }
    fun useRtlLayout(enabled: Boolean) { rightToLeft = enabled }
    fun movementTicks(): Int = tick
    /**
     * Returns a new Rect copied from the stored one, so callers can't change the stored bounds;
     * returns null before the first layout.
     */
    fun mapBoundsOnScreen(): Rect? = mapRect?.let(::Rect)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        Text(
                            "PRUEBA DE RENDER · POSICIONES FICTICIAS",
                            modifier = Modifier.padding(14.dp),
                            color = Color.Black,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Solo dibujo local: sin GPS ni pedidos. Fondo vacío, sin descargas de mapas.",
                            color = Color.DarkGray,
                            modifier = Modifier.padding(horizontal = 14.dp).padding(bottom = 10.dp),
                        )
                        // Moves the point along a small circle that starts at the origin.
                        val angle = tick * PI / 40.0
                        // Traces a circle of radius 0.00025 centered at (0, -0.00025). Tick 20
                        // gives angle π/2 and the point (0.00025, -0.00025); tick 40 gives (0,
                        // -0.0005), the point farthest from the origin.
                        val center = MapPoint(
                            sin(angle) * 0.00025,
                            (cos(angle) - 1.0) * 0.00025,
                        )
                        val localView = LocalView.current
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .onGloballyPositioned { coordinates ->
                                    // Keeps the map's bounds in screen coordinates for mapBoundsOnScreen().
                                    val topLeft = coordinates.positionInRoot()
                                    val screenLocation = IntArray(2)
                                    localView.getLocationOnScreen(screenLocation)
                                    // positionInRoot is measured from the Compose root view, so
                                    // the view's own screen offset is added; for example, a view
                                    // at y 63 with the box at root y 120.4 gives screenY 183.
                                    val screenX = screenLocation[0] + topLeft.x.roundToInt()
                                    val screenY = screenLocation[1] + topLeft.y.roundToInt()
                                    // Width and height are in pixels, the same unit as the rounded
                                    // offsets.
                                    mapRect = Rect(
                                        screenX,
                                        screenY,
                                        screenX + coordinates.size.width,
                                        screenY + coordinates.size.height,
                                    )
                                },
                        ) {
                            CompositionLocalProvider(
                                LocalLayoutDirection provides if (rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
                            ) {
                                // With no restaurant or destination, only the courier is shown.
                                // The bearing is tick × 4.5 modulo 360, so tick 20 faces 90 and
                                // tick 80 wraps back to 0.
                                NativePointMap(
                                    center = center,
                                    restaurant = null,
                                    destination = null,
                                    courierVisible = true,
                                    modifier = Modifier.fillMaxSize(),
                                    cameraMode = NavigationCameraMode.DRIVER,
                                    courierBearing = (tick * 4.5) % 360.0,
                                    zoom = 5.0f,
                                    nativeStyleJsonOverride = BACKGROUND_STYLE,
                                )
                            }
                        }
                    }
                }
                // Keyed on Unit, the loop starts once when the content first composes and is
                // cancelled along with the composition; the first step comes 250 ms after the
                // start.
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(250)
                        if (moving) tick += 1
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A style with no sources and a single background layer, so the map draws only a flat fill
         * and names no tile sources to load.
         */
        private const val BACKGROUND_STYLE =
            "{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"render-fixture-background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#E9EFF4\"}}]}"
    }
}
