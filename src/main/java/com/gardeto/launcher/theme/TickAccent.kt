package com.gardeto.launcher.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand accent colours that are identical in both themes.
 * Theme-dependent colours live in [TickPalette] instead.
 */
object TickAccent {
    @JvmStatic
    val ember = Color(0xFFFF5A36)
    @JvmStatic
    val emberHover = Color(0xFFE23F1D)
    @JvmStatic
    val emberOnEmber = Color(0xFF1A0E09)
    @JvmStatic
    val teal = Color(0xFF1FC8B0)
    /**
     * Alpha 0x21 is about 13% ember and 0x38 is about 22%, as translucent washes over either
     * theme's surfaces.
     */
    @JvmStatic
    val emberWash = Color(0x21FF5A36)
    @JvmStatic
    val emberWashStrong = Color(0x38FF5A36)

    @JvmStatic
    val productTileDark = Color(0xFF14171F)
    @JvmStatic
    val productTilePeach = Color(0xFFFFC4B7)
}
