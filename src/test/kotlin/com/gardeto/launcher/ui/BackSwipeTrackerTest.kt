/*
 * Drives BackSwipeTracker with scroll deltas and timestamps in milliseconds, and checks the
 * reaction to each step and the progress toward a back swipe. Each pull here moves 5 units
 * leftward. The expected progress values show that a full pull is 14 units.
 */
package com.gardeto.launcher.ui

import androidx.compose.ui.geometry.Offset
import kotlin.test.Test
import kotlin.test.assertEquals

class BackSwipeTrackerTest {
    private val pull = Offset(-5f, 0f)

    @Test
    fun `a pull commits once per swipe`() {
        val tracker = BackSwipeTracker()
        // Steps at 0, 10, 20 and 30 ms give 5, 10, then 15 units. The third passes 14 and commits,
        // and the fourth, in the same swipe, is ignored.
        val reactions = (0L..3L).map { tracker.onScroll(pull, it * 10) }
        assertEquals(
            listOf(BackSwipeReaction.DRAGGING, BackSwipeReaction.DRAGGING, BackSwipeReaction.COMMIT, BackSwipeReaction.IGNORED),
            reactions,
        )
        // Progress is capped at 1 even though 15 units were pulled.
        assertEquals(1f, tracker.progress)
        // After a pause the next swipe can commit again.
        assertEquals(BackSwipeReaction.DRAGGING, tracker.onScroll(pull, 500))
    }

    @Test
    fun `vertical or reverse motion cancels a pull`() {
        val tracker = BackSwipeTracker()
        tracker.onScroll(pull, 0)
        // A vertical delta cancels the pull in progress. More vertical motion with nothing pulled
        // is only ignored.
        assertEquals(BackSwipeReaction.CANCELLED, tracker.onScroll(Offset(0f, -10f), 10))
        assertEquals(BackSwipeReaction.IGNORED, tracker.onScroll(Offset(0f, -10f), 20))
        tracker.onScroll(pull, 30)
        assertEquals(BackSwipeReaction.CANCELLED, tracker.onScroll(Offset(10f, 0f), 40))
        // A cancel puts progress back to 0.
        assertEquals(0f, tracker.progress)
    }

    @Test
    fun `a pause starts the pull over`() {
        val tracker = BackSwipeTracker()
        tracker.onScroll(pull, 0)
        tracker.onScroll(pull, 100)
        // A 100 ms gap keeps the pull going, at 10 of 14 units. The 200 ms gap before 300 restarts
        // it at 5 of 14.
        assertEquals(10f / 14f, tracker.progress)
        tracker.onScroll(pull, 300)
        assertEquals(5f / 14f, tracker.progress)
    }
}
