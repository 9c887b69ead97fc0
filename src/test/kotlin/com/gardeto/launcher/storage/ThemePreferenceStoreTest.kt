/*
 * Checks that ThemePreferenceStore keeps the theme choice in LauncherPaths.themeFile. DARK and
 * LIGHT are written and read back, SYSTEM is stored as no file, and text it can't match reads as
 * SYSTEM. Both tests write the real theme file, and the second deletes it at the end.
 */
package com.gardeto.launcher.storage

import com.gardeto.launcher.model.ThemePreference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ThemePreferenceStoreTest {
    @Test
    fun `the theme choice round-trips and SYSTEM is no file`() {
        ThemePreferenceStore.write(ThemePreference.DARK)
        assertEquals(ThemePreference.DARK, ThemePreferenceStore.read())
        ThemePreferenceStore.write(ThemePreference.LIGHT)
        assertEquals(ThemePreference.LIGHT, ThemePreferenceStore.read())
        ThemePreferenceStore.write(ThemePreference.SYSTEM)
        // SYSTEM is stored by removing the file, not by writing a word into it.
        assertFalse(LauncherPaths.themeFile.exists())
        assertEquals(ThemePreference.SYSTEM, ThemePreferenceStore.read())
    }

    @Test
    fun `unknown text reads as SYSTEM and padding is trimmed`() {
        LauncherPaths.themeFile.writeText("purple")
        assertEquals(ThemePreference.SYSTEM, ThemePreferenceStore.read())
        // The spaces and newline are trimmed before matching, and the lowercase word still reads
        // as DARK.
        LauncherPaths.themeFile.writeText(" dark\n")
        assertEquals(ThemePreference.DARK, ThemePreferenceStore.read())
        LauncherPaths.themeFile.delete()
    }
}
