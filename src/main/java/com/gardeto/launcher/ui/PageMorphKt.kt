@file:JvmName("PageMorphKt")

package com.gardeto.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

/**
 * The element→page transition: a single surface expands from the tapped card's bounds to
 * fill the screen while the body cross-fades. The caller snapshots the origin bounds at
 * tap time ([origin]) and drives [progress] 0→1 over the morph.
 *
 * Pure overlay, no *navigation* gestures — it draws the expanding surface and absorbs
 * taps, occluding the page beneath while the morph runs.
 */
@Composable
fun PageMorphOverlay(
    origin: Rect,
    progress: () -> Float,
    modifier: Modifier = Modifier,
) {
    val palette = tickPalette
    val cardCorner = 12.dp
    // Reads lazily inside the Canvas lambda — only frames where `progress` actually
    // changes invalidate this draw, not recomposition of the whole overlay.
    val haloOutset = 18.dp
    Box(
        modifier = modifier
            .fillMaxSize()
            // Occlude the destination page by absorbing taps.
            .pointerInput(Unit) { detectTapGestures(onTap = { /* absorb */ }) },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Progress is read inside the draw lambda, so each frame reads the current value.
            val t = progress()
            // The target is the whole canvas, so the surface ends exactly covering the overlay at
            // t=1.
            val target = Rect(Offset.Zero, size)
            val rect = PageMorph.rect(origin, target, t)
            // At t=0.5 with a 12dp corner the radius is half the card corner in pixels, falling to
            // 0 at t=1.
            val corner = PageMorph.cornerRadiusPx(cardCorner.toPx(), t)
            // Materialize fast from the element (t/0.15), then fade out over the last
            // stretch of the morph (zero at t=1) as the destination takes over.
            val alpha = (t / 0.15f).coerceIn(0f, 1f) *
                (1f - PageMorph.destinationAlpha(t))

            // Ember focus: the perimeter briefly carries the ember.
            val g = PageMorph.glow(t)
            // Halo strength is glow times surface alpha: at t=0.1, g=0.81 and alpha≈0.67, giving
            // about 0.54, so the ember fades with the surface instead of outliving it.
            drawEmberHalo(g * alpha, corner, haloOutset.toPx(), 0.45f, rect.topLeft, rect.size)

            // Fill is drawn after the halo so it covers the halo's inner part and only the outset
            // ring stays visible.
            drawRoundRect(
                color = palette.card.copy(alpha = alpha),
                topLeft = rect.topLeft,
                size = rect.size,
                cornerRadius = CornerRadius(corner),
            )
            // The border eases from border colour to ember as glow falls; at t=1 alpha is zero, so
            // neither fill nor stroke shows once the destination has taken over.
            drawRoundRect(
                color = lerp(palette.border, TickAccent.ember, g.coerceIn(0f, 1f))
                    .copy(alpha = alpha),
                topLeft = rect.topLeft,
                size = Size(rect.width, rect.height),
                cornerRadius = CornerRadius(corner),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}
