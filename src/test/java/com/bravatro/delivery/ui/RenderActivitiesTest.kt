/*
 * Builds two render activities under Robolectric's native graphics mode and reads real pixels from
 * their drawn windows. In the navigation render, the centre of the map must show the activity's
 * background colour rather than an overlay. In the marker render, the courier must move at least
 * twice, and the map centre must show a fixed colour.
 */
package com.bravatro.delivery.ui

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderActivitiesTest {
    /**
     * Runs all 40 rounds on every call, even after the condition holds. Each round sleeps 100 ms
     * of wall time while the condition is false, then advances the main looper by 250 ms, so
     * callers check the outcome themselves afterwards.
     */
    private fun idleUntil(done: () -> Boolean) = repeat(40) {
        // Compose's delays run on real time.
        if (!done()) Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /**
     * Draws the whole decor view into a new ARGB_8888 bitmap of the same size and returns one ARGB
     * colour int, so x and y are relative to the window, not the screen.
     */
    private fun Activity.pixel(x: Int, y: Int): Int {
        val decor = window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    @Test
    fun navigationRenderShowsTheMapBetweenItsOverlays() {
        Robolectric.buildActivity(PremiumNavigationRenderActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            idleUntil { activity.mapBounds() != null }
            // The overlays leave at least the middle fifth of the map uncovered.
            val map = activity.mapBounds()!!
            val pixel = activity.pixel(map.centerX(), map.centerY())
            assertEquals(
                listOf(PremiumNavigationRenderActivity.BACKGROUND_RED, PremiumNavigationRenderActivity.BACKGROUND_GREEN, PremiumNavigationRenderActivity.BACKGROUND_BLUE),
                listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
            )
        }
    }

    @Test
    fun markerRenderDrawsItsMapAndMovesTheCourier() {
        Robolectric.buildActivity(MarkerRenderTestActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setMotion(true)
            idleUntil { activity.movementTicks() >= 2 }
            assertTrue(activity.movementTicks() >= 2)
            val map = activity.mapBoundsOnScreen()!!
            assertEquals(Color.parseColor("#E9EFF4"), activity.pixel(map.centerX(), map.centerY()))
        }
    }
}
