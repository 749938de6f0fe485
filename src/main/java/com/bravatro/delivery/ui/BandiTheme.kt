/*
 * Supplies the app's Material 3 theme: one shared typography, one set of corner shapes, and a
 * light and a dark color scheme. BandiTheme wraps composable content in MaterialTheme with these
 * values. It passes the chosen appearance mode and the system dark setting to bandiColorScheme,
 * which returns one of the two prebuilt schemes. The scheme choice is a plain function, so the
 * same light-or-dark decision can be reached outside composition by passing the system flag in
 * directly.
 */
package com.bravatro.delivery.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Brand accent used in both schemes: primaryContainer in light and dark, and also primary in dark.
 */
val BandiYellow = Color(0xFFFFC400)

/**
 * Near-black brand color; public so other code can reuse the exact value the schemes use for text
 * and the light primary.
 */
val BandiInk = Color(0xFF191919)

/**
 * Private short alias so the scheme definitions below read compactly; it is the same value as
 * BandiInk.
 */
private val Ink = BandiInk

/**
 * Every style uses the SansSerif family, and only headlineLarge and headlineMedium tighten letter
 * spacing. Styles not passed here, such as the display styles, keep the Typography constructor's
 * Material defaults, so changing them means adding them here.
 */
private val BandiTypography = Typography(
    headlineLarge = TextStyle(
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.4).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    headlineMedium = TextStyle(
        fontSize = 24.sp,
        lineHeight = 30.sp,
        letterSpacing = (-0.3).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    headlineSmall = TextStyle(
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        lineHeight = 26.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        lineHeight = 22.sp,
        fontFamily = FontFamily.SansSerif
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontFamily = FontFamily.SansSerif
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        lineHeight = 18.sp,
        fontFamily = FontFamily.SansSerif
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    ),
    labelSmall = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif
    )
)

/**
 * Radii step 8, 12, 14, 18 dp, and large and extraLarge are both 18 dp, so components using either
 * get identical rounding.
 */
private val BandiShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(18.dp)
)

/**
 * Light scheme with ink as primary and yellow as primaryContainer. Roles not passed, such as
 * onTertiary, onError and the surfaceContainer family, fall back to lightColorScheme defaults
 * rather than following this palette.
 */
private val LightColors = lightColorScheme(
    primary = Ink,
    onPrimary = Color.White,
    primaryContainer = BandiYellow,
    onPrimaryContainer = Ink,
    secondary = Color(0xFF44624A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3EDDF),
    onSecondaryContainer = Color(0xFF25422A),
    tertiary = Color(0xFF795514),
    tertiaryContainer = Color(0xFFFFEDBF),
    onTertiaryContainer = Color(0xFF644609),
    background = Color(0xFFFCF9F3),
    onBackground = Ink,
    surface = Color(0xFFFFFDFA),
    onSurface = Ink,
    surfaceVariant = Color(0xFFEDEEE6),
    onSurfaceVariant = Color(0xFF5B6257),
    error = Color(0xFFA6322E),
    errorContainer = Color(0xFFFFE9E5),
    onErrorContainer = Color(0xFF82251F),
    outline = Color(0xFF777D72),
    outlineVariant = Color(0xFFDEE1D5)
)

/**
 * The dark surface roles reuse three tones: 171916 for background, Lowest and Dim; 232722 for
 * surface, Low and Container; 2C3429 for surfaceVariant, High, Highest and Bright. As a result,
 * High and Highest look identical. primary and primaryContainer are both yellow with ink on top.
 */
private val DarkColors = darkColorScheme(
    primary = BandiYellow,
    onPrimary = Ink,
    primaryContainer = BandiYellow,
    onPrimaryContainer = Ink,
    secondary = Color(0xFFB2D6B8),
    onSecondary = Color(0xFF171916),
    secondaryContainer = Color(0xFF2C4330),
    onSecondaryContainer = Color(0xFFB2D6B8),
    tertiary = Color(0xFFFFDF94),
    onTertiary = Ink,
    tertiaryContainer = Color(0xFF4B3A12),
    onTertiaryContainer = Color(0xFFFFDF94),
    background = Color(0xFF171916),
    onBackground = Color(0xFFEFF1E9),
    surface = Color(0xFF232722),
    onSurface = Color(0xFFEFF1E9),
    surfaceVariant = Color(0xFF2C3429),
    onSurfaceVariant = Color(0xFFB6BDAF),
    // No tonal tint on elevated dark surfaces
    surfaceTint = Color.Transparent,
    error = Color(0xFFFFB4A9),
    errorContainer = Color(0xFF5B2520),
    onErrorContainer = Color(0xFFFFDAD2),
    outline = Color(0xFF8F9988),
    outlineVariant = Color(0xFF3B4438),
    surfaceBright = Color(0xFF2C3429),
    surfaceContainer = Color(0xFF232722),
    surfaceContainerHigh = Color(0xFF2C3429),
    surfaceContainerHighest = Color(0xFF2C3429),
    surfaceContainerLow = Color(0xFF232722),
    surfaceContainerLowest = Color(0xFF171916),
    surfaceDim = Color(0xFF171916)
)

@Composable
fun BandiTheme(
    appearance: BandiAppearanceMode = BandiAppearanceMode.SYSTEM,
    content: @Composable () -> Unit
) {
    // isSystemInDarkTheme is read during composition, so a change to the system setting recomposes
    // this call and can switch schemes when the mode defers to the system.
    MaterialTheme(
        colorScheme = bandiColorScheme(appearance, isSystemInDarkTheme()),
        shapes = BandiShapes,
        typography = BandiTypography,
        content = content
    )
}

/**
 * Returns one of the two shared scheme instances without building a new one. The result depends
 * only on how resolvesDark combines the mode with systemDark.
 */
fun bandiColorScheme(appearance: BandiAppearanceMode, systemDark: Boolean): ColorScheme =
    if (appearance.resolvesDark(systemDark)) DarkColors else LightColors
