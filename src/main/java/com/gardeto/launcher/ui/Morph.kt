package com.gardeto.launcher.ui

import androidx.compose.ui.geometry.Rect

/** Where a clicked element lives, for the morph overlay. */
internal class Morph(
    val origin: Rect,
)
