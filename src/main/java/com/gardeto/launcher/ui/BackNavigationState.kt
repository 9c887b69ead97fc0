package com.gardeto.launcher.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isBackPressed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Input and motion state for the "step back" gesture.
 *
 * Raw input is reported through:
 * - [onKeyEvent] for keyboard Backspace (pass-through when not [enabled] or on
 *   modifier chords)
 * - [onScroll] for horizontal scroll swipes (plus [onPress] for a
 *   dedicated back button)
 *
 * The resulting [progress] follows the user's scroll travel and animates back
 * to rest when the drag is released; the chrome ([BackSwipe]) is derived
 * from that single value.
 */
internal class BackNavigationState(
    private val scope: CoroutineScope,
) {
    internal val focusRequester = FocusRequester()

    /**
     * Whether stepping back is currently reachable. While false, scroll input
     * resets any drag straight back to rest.
     */
    internal var enabled by mutableStateOf(false)

    /** Invoked when a back gesture, key or button commits. */
    internal var onBack: () -> Unit = {}

    private val tracker = BackSwipeTracker()

    private val dragProgress = mutableFloatStateOf(0f)

    /** 0 = at rest, 1 = fully pulled to the commit line; chrome renders this. */
    val progress get() = dragProgress.floatValue

    private var releaseJob: Job? = null
    private var idleJob: Job? = null

    /** Backspace = back. Returns true when the gesture was consumed. */
    internal fun onKeyEvent(event: KeyEvent): Boolean {
        if (!enabled) return false
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.Backspace) return false
        // Chords with modifiers are left alone.
        if (event.isMetaPressed || event.isAltPressed || event.isCtrlPressed || event.isShiftPressed) {
            return false
        }
        onBack()
        return true
    }

    /**
     * Horizontal scroll swipe. Returns true when the event was consumed by
     * the gesture.
     */
    internal fun onScroll(event: PointerEvent): Boolean {
        // Disabling mid-drag snaps progress to 0 without animation and drops the idle timer and
        // tracker state.
        if (!enabled) {
            idleJob?.cancel()
            idleJob = null
            tracker.reset()
            if (dragProgress.floatValue != 0f) {
                releaseJob?.cancel()
                releaseJob = null
                dragProgress.floatValue = 0f
            }
            return false
        }
        val delta = event.changes.fold(Offset.Zero) { sum, change -> sum + change.scrollDelta }
        // With no changes the time is 0, which the tracker reads as a long pause and treats as a
        // fresh gesture.
        val uptimeMs = event.changes.firstOrNull()?.uptimeMillis ?: 0L
        when (tracker.onScroll(delta, uptimeMs)) {
            BackSwipeReaction.COMMIT -> {
                // Progress jumps to the commit line before release, so the chrome shows a full
                // pull then animates back.
                setProgress(1f)
                releaseDrag()
                onBack()
                return true
            }
            BackSwipeReaction.DRAGGING -> {
                setProgress(tracker.progress)
                // Scrolling has no terminal event; after 140 ms of frames
                // without new input the drag is released.
                idleJob?.cancel()
                // Restarted on every dragging event, so the release fires only after 140 ms with
                // no further scroll.
                idleJob = scope.launch {
                    // Timed on frame clock nanoseconds: 140 ms is 140_000_000 ns measured from the
                    // first frame after launch.
                    val start = withFrameNanos { it }
                    while (withFrameNanos { it } - start < 140_000_000L) {
                        // waits frame by frame; any new scroll cancels this job
                    }
                    releaseDrag()
                }
                return true
            }
            BackSwipeReaction.CANCELLED -> {
                // A cancelled pull is not consumed, so the scroll passes through to normal
                // handling.
                releaseDrag()
                return false
            }
            BackSwipeReaction.IGNORED -> return false
        }
    }

    /** A dedicated back button on a mouse. */
    internal fun onPress(event: PointerEvent): Boolean {
        if (!enabled) return false
        if (!event.buttons.isBackPressed) return false
        onBack()
        return true
    }

    private fun setProgress(value: Float) {
        // Direct input cancels any release animation in flight.
        releaseJob?.cancel()
        releaseJob = null
        dragProgress.floatValue = value
    }

    /** Animates [progress] back to 0. */
    private fun releaseDrag() {
        idleJob?.cancel()
        idleJob = null
        tracker.reset()
        // Nothing to animate at rest; avoids launching a no-op animation job.
        if (dragProgress.floatValue == 0f) return
        releaseJob?.cancel()
        // Starts from the current value, so releasing mid-animation or mid-drag continues smoothly
        // from there.
        releaseJob = scope.launch {
            animate(
                initialValue = dragProgress.floatValue,
                targetValue = 0f,
                animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
            ) { value, _ -> dragProgress.floatValue = value }
        }
    }
}
