package com.gardeto.launcher.storage

import com.gardeto.launcher.model.ThemePreference

/**
 * Persists the user's theme choice in a plain file (see [LauncherPaths]).
 */
object ThemePreferenceStore {

    @JvmStatic
    fun read(): ThemePreference {
        val file = LauncherPaths.themeFile
        // A missing file means follow the OS.
        if (!file.exists()) return ThemePreference.SYSTEM
        val stored = file.readText().trim()
        // The text is trimmed before comparison; an unknown or corrupt value falls back to SYSTEM.
        return ThemePreference.entries.firstOrNull { it.storageValue == stored }
            ?: ThemePreference.SYSTEM
    }

    @JvmStatic
    fun write(preference: ThemePreference) {
        // SYSTEM is never written to the file, so the absence of the file is its only form.
        if (preference == ThemePreference.SYSTEM) {
            // Nothing stored = follow the OS. Removing the file is the reset.
            LauncherPaths.themeFile.delete()
            return
        }
        LauncherPaths.themeFile.writeText(preference.storageValue)
    }
}
