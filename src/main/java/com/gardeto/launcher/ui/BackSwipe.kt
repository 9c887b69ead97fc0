package com.gardeto.launcher.ui

/**
 * Pure visuals-from-progress helpers for the step-back surface. Progress is
 * a normalized 0..1 "how far along the pull is" value; everything rendered
 * follows from it so chrome can never drift out of sync with the gesture.
 */
object BackSwipe {
    /** Width of the wash panel as a fraction, for the given progress. */
    fun washWidthFraction(progress: Float): Float = 0.045f +
        (0.32f - 0.045f) * ease(progress)

    /** Fill alpha for the wash panel. */
    fun washAlpha(progress: Float): Float = 0.55f * ease(progress)

    /** 0 up to 78% of the pull, ramping to 1 at the commit line. */
    @JvmStatic
    fun armed(progress: Float): Float = ((progress - 0.78f) /
        0.22f).coerceIn(0f, 1f)

    /** Ghost-chevron opacity: fades in between 22% and 72% of the pull. */
    @JvmStatic
    fun chevronAlpha(progress: Float): Float = ((progress - 0.22f) /
        0.5f).coerceIn(0f, 1f)

    /** Ghost-chevron slide, as an eased fraction of the full slide. */
    fun chevronSlide(progress: Float): Float = ease(progress.coerceIn(0f, 1f))

    /** ease-out-quad: the wash reads as a physical reveal that settles, not linear. */
    private fun ease(progress: Float): Float {
        // Clamped so out-of-range progress cannot overshoot: p = 0.5 gives 0.75, and p = 1 gives
        // 1.
        val p = progress.coerceIn(0f, 1f)
        return 1f - (1f - p) * (1f - p)
    }
}
