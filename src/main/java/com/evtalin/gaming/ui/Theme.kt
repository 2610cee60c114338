/*
 * Builds a fixed dark Material 3 theme: a palette of colors, a dark color scheme mapping some of
 * them onto Material roles, and a set of text styles. EvtaLinTheme passes both to MaterialTheme,
 * so composables inside its content read them through MaterialTheme.colorScheme and
 * MaterialTheme.typography.
 */
package com.evtalin.gaming.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Core palette
val Navy900 = Color(0xFF090612)
/**
 * Each value is written as 0xAARRGGBB with alpha FF, so every palette color is fully opaque.
 */
val Navy800 = Color(0xFF140D26)
val Navy700 = Color(0xFF241640)
val ElectricBlue = Color(0xFFB388FF)
val ElectricBlueDim = Color(0xFF7C4DFF)
val SurfaceCard = Color(0xFF1A1230)
val TextPrimary = Color(0xFFF7F3FF)
val TextSecondary = Color(0xFFBCAADB)
val ProGold = Color(0xFFFFC857)
val DangerRed = Color(0xFFFF5C6C)
val SuccessGreen = Color(0xFF4ADE80)
val CyanGlow = Color(0xFF22D3EE)
val MagentaGlow = Color(0xFFE879F9)
val PanelGlow = Color(0xFF7C3AED)
val BorderSoft = Color(0xFF3B2A63)

/**
 * Roles not listed here, such as tertiary or outline, keep the darkColorScheme defaults, so
 * ProGold, PanelGlow, BorderSoft and the other unmapped colors reach the UI only when code uses
 * them directly.
 */
private val GamingColors = darkColorScheme(
    primary = ElectricBlue,
    onPrimary = Navy900,
    primaryContainer = ElectricBlueDim,
    onPrimaryContainer = TextPrimary,
    secondary = CyanGlow,
    onSecondary = Navy900,
    background = Navy900,
    onBackground = TextPrimary,
    surface = Navy800,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceCard,
    onSurfaceVariant = TextSecondary,
    error = DangerRed,
    onError = Navy900
)

/**
 * Styles left out here keep the Material defaults; the colors set in these styles apply to Text
 * that uses the style without passing its own color.
 */
private val GamingTypography = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 34.sp,
        letterSpacing = (-1).sp,
        color = TextPrimary
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 21.sp,
        color = TextPrimary
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 18.sp,
        color = TextPrimary
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        color = TextPrimary
    ),
    bodyMedium = TextStyle(
        fontSize = 12.sp,
        color = TextSecondary
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 12.sp,
        color = TextPrimary
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 9.sp,
        letterSpacing = 0.4.sp,
        color = TextSecondary
    )
)

@Composable
fun EvtaLinTheme(content: @Composable () -> Unit) {
    // The scheme is always dark because the system light/dark setting is never checked.
    MaterialTheme(
        colorScheme = GamingColors,
        typography = GamingTypography,
        content = content
    )
}
