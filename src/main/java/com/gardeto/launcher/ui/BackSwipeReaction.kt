package com.gardeto.launcher.ui

/** What one scroll event did to the step-back gesture. */
enum class BackSwipeReaction { COMMIT, DRAGGING, CANCELLED, IGNORED }
