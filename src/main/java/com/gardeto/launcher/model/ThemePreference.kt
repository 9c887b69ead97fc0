package com.gardeto.launcher.model

/** [storageValue] is what state/theme.txt holds; [label] is the chip text. */
enum class ThemePreference(val storageValue: String, val label: String) {
    SYSTEM("system", "System"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark"),
}
