package com.gardeto.launcher.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme-dependent surface, ink, and edge tokens. Each [TickPalette]
 * instance is either the Light or the Dark palette.
 */
class TickPalette(
    val ink: Color,
    val paper: Color,
    val card: Color,
    val slate: Color,
    val border: Color,
    val mutedLabel: Color,
    val bodyText: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val productTile: Color,
)
