package com.gardeto.launcher.model

/**
 * Catalog categories in display order; [tickRate] is the rate the About page gives, none for
 * Game Utilities.
 */
enum class GameCategory(val displayName: String, val tickRate: String?) {
    SLOW_TICK("Slow Tick", "> 1.00s"),
    FAST_TICK("Fast Tick", "< 0.100s"),
    REAL_LIFE("Real Life", "≈0.0000000033356409519815205s"),
    GAME_UTILITIES("Game Utilities", null),
}
