/*
 * Defines the tank colour set and two channel-wise helpers that keep alpha.
 */
package com.gardeto.launcher.ui.tanks

import androidx.compose.ui.graphics.Color

internal data class TankPalette(
    val main: Color,
    val bodyLight: Color,
    val bodyMid: Color,
    val bodyDark: Color,
    val bodyDeep: Color,
    val outline: Color,
    val turretLight: Color,
    val turretMid: Color,
    val turretDark: Color,
    val turretDeep: Color,
    val barrelLight: Color,
    val barrelDark: Color,
    val trackLight: Color,
    val trackDark: Color,
    val tread: Color,
    val recessTop: Color,
    val recessMid: Color,
    val recessDark: Color,
    val hole: Color,
)

/**
 * Moves each channel toward 1 by the given fraction, so red 0.4 lightened by 0.5 becomes 0.7.
 */
internal fun Color.lighten(amount: Float): Color = Color(
    red = red + (1f - red) * amount,
    green = green + (1f - green) * amount,
    blue = blue + (1f - blue) * amount,
    alpha = alpha,
)

/**
 * Scales each channel toward 0, so red 0.4 darkened by 0.5 becomes 0.2.
 */
internal fun Color.darken(amount: Float): Color = Color(
    red = red * (1f - amount),
    green = green * (1f - amount),
    blue = blue * (1f - amount),
    alpha = alpha,
)
