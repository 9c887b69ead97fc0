package com.gardeto.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

/**
 * Pure geometry + timing behind the element→page morph. Page navigation feels like a
 * zoom *out of the element into its page*: the card's rect grows to fill the screen while
 * the body cross-fades beneath it. Kept UI-free so the easing and crossfade windows are
 * unit-testable without a device.
 *
 * Timeline (progress ∈ 0..1): origin content is gone ([originAlpha]) before the grow
 * finishes, so the destination never blends with a content-bearing origin. The expanding
 * surface itself dims out late ([destinationAlpha]).
 */
object PageMorph {

    /** Interpolate the morphing rect from the origin card to the full target rect. */
    fun rect(origin: Rect, target: Rect, progress: Float): Rect {
        // Clamping keeps the rect between origin and target, so a progress overshoot from a spring
        // or a late frame never grows it past the screen or shrinks it below the card.
        val t = progress.coerceIn(0f, 1f)
        return Rect(
            left = origin.left + (target.left - origin.left) * t,
            top = origin.top + (target.top - origin.top) * t,
            right = origin.right + (target.right - origin.right) * t,
            bottom = origin.bottom + (target.bottom - origin.bottom) * t,
        )
    }

    /** Corners soften as the card fills the screen (card radius → 0). */
    fun cornerRadiusPx(cardCornerPx: Float, progress: Float): Float =
        cardCornerPx + (0f - cardCornerPx) * progress.coerceIn(0f, 1f)

    /** Origin content concealed early in the morph — fully gone by half-way. */
    @JvmStatic
    fun originAlpha(progress: Float): Float =
        (1f - (progress / 0.5f)).coerceIn(0f, 1f)

    /** The expanding surface dissolves as it lands (0..1), from t=0.6 to the end,
     *  revealing the real destination placard rather than a second, heavier copy of it. */
    @JvmStatic
    fun destinationAlpha(progress: Float): Float =
        ((progress - 0.6f) / (1f - 0.6f)).coerceIn(0f, 1f)

    /**
     * Ember focus strength while the card grows (0..1). Front-loaded: (1 - t)² falls from
     * full at the start of the move to zero at its end.
     */
    @JvmStatic
    fun glow(progress: Float): Float {
        // Clamped before squaring; otherwise a progress above 1 would make g negative and the
        // square would climb back up.
        val g = (1f - progress.coerceIn(0f, 1f))
        return g * g
    }

    /**
     * The element's press ripple leads the page morph by a beat: suspends for ~140ms of
     * rendered frame time before the morph starts.
     */
    suspend fun awaitRippleLead() {
        // Time is counted in frame timestamps, not wall clock, so the lead stretches with slow or
        // paused frames; the loop suspends once per frame until 140ms of frame time has passed.
        val start = withFrameNanos { it }
        val leadNanos = 140_000_000L
        while (withFrameNanos { it } - start < leadNanos) { }
    }
}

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
