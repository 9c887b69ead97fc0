package com.gardeto.launcher.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

/**
 * Turns raw scroll deltas into step-back gesture progress, with no toolkit
 * coupling so the hard parts — axis classification, pull accumulation,
 * commit-once — are pure functions of (delta, timing).
 *
 * Sign convention: a negative horizontal scroll delta pulls toward stepping
 * back.
 */
class BackSwipeTracker {
    private var travel = 0f
    /**
     * Starts at the minimum value: for a non-negative nowMs, nowMs - lastEventMs then overflows to
     * a negative, so the first event is not taken as a pause; a fresh tracker needs no reset.
     */
    private var lastEventMs = Long.MIN_VALUE
    private var committed = false

    /** Normalized pull progress: 0 at rest, 1 at the commit line. */
    val progress: Float get() = (travel / 14f).coerceIn(0f, 1f)

    /** Feeds one scroll delta with its event time in milliseconds. */
    fun onScroll(delta: Offset, nowMs: Long): BackSwipeReaction {
        // There is no gesture-end signal: a pause longer than 140 ms starts
        // a fresh gesture.
        if (nowMs - lastEventMs > 140L) reset()
        lastEventMs = nowMs
        // After a commit every event is ignored until a 140 ms pause or reset, so one swipe
        // commits once.
        if (committed) return BackSwipeReaction.IGNORED

        // Ties go to vertical, so a zero delta counts as dead motion.
        if (abs(delta.x) <= abs(delta.y)) {
            // Vertical (or dead) motion is not a back swipe; any pull
            // already shown is cancelled.
            if (travel > 0f) {
                travel = 0f
                return BackSwipeReaction.CANCELLED
            }
            return BackSwipeReaction.IGNORED
        }
        // Motion away from the pull cancels it once travel drops to zero.
        val next = travel - delta.x
        if (next <= 0f) {
            val wasDragging = travel > 0f
            travel = 0f
            return if (wasDragging) BackSwipeReaction.CANCELLED else BackSwipeReaction.IGNORED
        }
        travel = next
        // Travel is clamped at 14 so progress reads exactly 1 at commit.
        if (travel >= 14f) {
            travel = 14f
            committed = true
            return BackSwipeReaction.COMMIT
        }
        return BackSwipeReaction.DRAGGING
    }

    /**
     * Leaves lastEventMs untouched, so pause detection still measures from the last real event.
     */
    fun reset() {
        travel = 0f
        committed = false
    }
}
