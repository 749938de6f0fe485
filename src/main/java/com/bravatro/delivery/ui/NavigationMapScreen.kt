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

const val NAVIGATION_GLASS_ALPHA = 0.35f

private val DarkNavigationPalette = NavigationPalette(
    outerRing = Color(0xFF121D1A),
    outerIcon = Color(0xFFF0F5EB),
    innerCircle = Color(0xFF29382F),
    innerIcon = Color(0xFFEFF5E9),
    destinationBackground = Color(0xFFC2E3B9),
    textShadow = Color.Black.copy(alpha = 0.70f)
)

/**
 * Light backgrounds pair with a white text shadow.
 */
private val LightNavigationPalette = NavigationPalette(
    outerRing = Color(0xFFFFFDF7),
    outerIcon = bandiInk,
    innerCircle = Color(0xFFF0F1E8),
    innerIcon = bandiInk,
    destinationBackground = Color(0xFF315A3B),
    textShadow = Color.White.copy(alpha = 0.80f)
)

// A dark theme background (luminance below one half) selects the dark palette.
@Composable
private fun navigationPalette(): NavigationPalette =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) DarkNavigationPalette
    else LightNavigationPalette

@Composable
internal fun navigationMapTextStyle(style: TextStyle): TextStyle {
    val palette = navigationPalette()
    // Shadow sizes are in dp and converted to pixels here: at density 3, 1dp gives a 3px downward
    // offset and 2dp gives a 6px blur.
    val density = LocalDensity.current
    // Only the shadow changes, and any shadow already on the caller's style is overwritten.
    return style.copy(
        shadow = Shadow(
            color = palette.textShadow,
            offset = Offset(0f, with(density) { 1.dp.toPx() }),
            blurRadius = with(density) { 2.dp.toPx() }
        )
    )
}
