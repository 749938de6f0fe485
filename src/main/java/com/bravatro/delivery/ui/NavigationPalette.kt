/*
 * Colour set for the navigation screen's glass overlay, text, buttons, ETA and text shadow.
 */
package com.bravatro.delivery.ui

import androidx.compose.ui.graphics.Color

internal data class NavigationPalette(
    val glass: Color,
    val foreground: Color,
    val button: Color,
    val buttonForeground: Color,
    val eta: Color,
    val textShadow: Color,
)
