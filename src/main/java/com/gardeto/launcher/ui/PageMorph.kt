package com.gardeto.launcher.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect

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
