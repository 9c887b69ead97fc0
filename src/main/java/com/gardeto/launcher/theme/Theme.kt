/*
 * Chooses one of two fixed palettes from the saved appearance preference and the system dark
 * setting, then exposes it to the composables below. resolvedDarkTheme reads
 * ThemeController.preference, which is Compose state, so calling ThemeController.set recomposes
 * its callers and swaps the palette. GardeToTheme provides that palette through a composition
 * local and builds a Material 3 color scheme from it and the shared accents, so tickPalette and
 * MaterialTheme colors agree.
 */
package com.gardeto.launcher.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.gardeto.launcher.model.ThemePreference

/**
 * productTile takes the dark tile colour here and the peach one in DarkPalette, so it runs
 * opposite to the surface colours.
 */
private val LightPalette = TickPalette(
    ink = Color(0xFF14171F),
    paper = Color(0xFFFAF7F2),
    card = Color(0xFFFFFFFF),
    slate = Color(0xFF6B7280),
    border = Color(0xFFE7E4DD),
    mutedLabel = Color(0xFF9A9488),
    bodyText = Color(0xFF4A4E58),
    success = Color(0xFF1C9A5B),
    warning = Color(0xFFB7791F),
    danger = Color(0xFFD8331F),
    productTile = TickAccent.productTileDark,
)

private val DarkPalette = TickPalette(
    ink = Color(0xFFF2EFE9),
    paper = Color(0xFF14171F),
    card = Color(0xFF1C212B),
    slate = Color(0xFF9AA1AD),
    border = Color(0xFF2A3040),
    mutedLabel = Color(0xFF7E8694),
    bodyText = Color(0xFFC2C7D0),
    success = Color(0xFF3DD68C),
    warning = Color(0xFFF2B33D),
    danger = Color(0xFFFF6B52),
    productTile = TickAccent.productTilePeach,
)

/**
 * Static local: a palette change recomposes everything below the provider; the light palette is
 * the default outside GardeToTheme.
 */
private val LocalTickPalette = staticCompositionLocalOf { LightPalette }

val tickPalette: TickPalette
    @Composable
    @JvmName("getTickPalette")
    get() = LocalTickPalette.current

@Composable
fun resolvedDarkTheme(): Boolean {
    // Evaluated on every call, even though only the SYSTEM branch uses it.
    val systemDark = isSystemInDarkTheme()
    // Example: DARK on a light system returns true, while SYSTEM on that device returns false.
    // Adding a ThemePreference value requires a new branch here.
    return when (ThemeController.preference) {
        ThemePreference.SYSTEM -> systemDark
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
}

/**
 * Theme wrapper that resolves the active [TickPalette] from the user's
 * appearance preference (system / light / dark) and exposes it through
 * [tickPalette] and a Material 3 ColorScheme.
 */
@Composable
fun GardeToTheme(content: @Composable () -> Unit) {
    val isDark = resolvedDarkTheme()
    val palette = if (isDark) DarkPalette else LightPalette
    // Both branches map the same tokens. Material roles not set here fall back to that scheme's
    // library defaults.
    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = TickAccent.ember,
            onPrimary = TickAccent.emberOnEmber,
            secondary = TickAccent.teal,
            background = palette.paper,
            onBackground = palette.ink,
            surface = palette.card,
            onSurface = palette.ink,
            error = palette.danger
        )
    } else {
        lightColorScheme(
            primary = TickAccent.ember,
            onPrimary = TickAccent.emberOnEmber,
            secondary = TickAccent.teal,
            background = palette.paper,
            onBackground = palette.ink,
            surface = palette.card,
            onSurface = palette.ink,
            error = palette.danger
        )
    }
    // The palette is provided outside MaterialTheme, so content can read both.
    CompositionLocalProvider(LocalTickPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
