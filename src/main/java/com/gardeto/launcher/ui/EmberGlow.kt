package com.gardeto.launcher.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.gardeto.launcher.theme.TickAccent

/**
 * Draws a soft ember halo just outside the element bounds, its reach and intensity scaled by
 * [glow], which is clamped to 0..1. Implemented by layering twelve expanding rounded-rect strokes
 * with decreasing alpha — no Android-specific blur APIs, just deterministic geometry.
 */
fun Modifier.emberHalo(
    cornerRadius: Dp,
    maxOutset: Dp,
    peakAlpha: Float,
    glow: () -> Float,
): Modifier = this.drawBehind {
    val g = glow().coerceIn(0f, 1f)
    val cornerPx = cornerRadius.toPx()
    val outsetMax = maxOutset.toPx()
    drawEmberHalo(g, cornerPx, outsetMax, peakAlpha, Offset.Zero, size)
}

fun DrawScope.drawEmberHalo(
    glow: Float,
    cornerPx: Float,
    maxOutsetPx: Float,
    peakAlpha: Float,
    topLeft: Offset,
    size: Size
) {
    val outsetMax = maxOutsetPx * glow
    // A zero glow or a non-positive maxOutsetPx means there is nothing to draw, so no rings are
    // emitted.
    if (outsetMax <= 0f) return
    val rings = 12
    val widthPerRing = outsetMax / rings
    for (i in 1..rings) {
        val t = i.toFloat() / rings
        val outset = outsetMax * t
        // Alpha falls off quadratically with distance. For example, peakAlpha 0.5 and glow 1 at
        // ring 6 (t = 0.5) give 0.125.
        val alpha = peakAlpha * glow * (1f - t) * (1f - t)
        // At the outermost ring t is 1, so alpha is zero and the ring is skipped; only eleven
        // rings ever draw.
        if (alpha <= 0f) continue
        // The extra pixel of stroke width makes neighbouring rings overlap so no gaps show between
        // them.
        drawRoundRect(
            color = TickAccent.ember.copy(alpha = alpha),
            topLeft = Offset(topLeft.x - outset, topLeft.y - outset),
            size = Size(
                size.width + outset * 2f,
                size.height + outset * 2f
            ),
            cornerRadius = CornerRadius(cornerPx + outset, cornerPx + outset),
            style = Stroke(width = widthPerRing + 1f)
        )
    }
}
