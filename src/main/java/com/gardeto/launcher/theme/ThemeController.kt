/*
 * Keeps the appearance preference as Compose state, loaded from ThemePreferenceStore when the
 * object first initialises. set updates that state, recomposing readers, then persists the value.
 */
package com.gardeto.launcher.theme

import androidx.compose.runtime.mutableStateOf
import com.gardeto.launcher.model.ThemePreference
import com.gardeto.launcher.storage.ThemePreferenceStore

object ThemeController {
    private val preferenceState = mutableStateOf(ThemePreferenceStore.read())

    val preference: ThemePreference
        get() = preferenceState.value

    fun set(preference: ThemePreference) {
        preferenceState.value = preference
        ThemePreferenceStore.write(preference)
    }
}
