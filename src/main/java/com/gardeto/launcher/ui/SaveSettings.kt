/*
 * Saves a display name and bio: it fetches a fresh access token, publishes it, sends a patch, then
 * maps each update outcome to UI state. Success replaces the profile and closes settings; every
 * other outcome sets settingsError instead. A missing token exits early with its own message.
 */
package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.api.ProfileApi
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ProfilePatch
import com.gardeto.launcher.model.ProfileUpdateResult

internal suspend fun saveSettings(
    sessionManager: SessionManager,
    displayName: String,
    bio: String,
    accessToken: MutableState<String?>,
    settingsError: MutableState<String?>,
    savingSettings: MutableState<Boolean>,
    profile: MutableState<Profile?>,
    settingsOpen: MutableState<Boolean>,
) {
    val token = sessionManager.freshAccessToken()
    accessToken.value = token
    // Settings stay open here, so the user sees the expiry message.
    if (token == null) {
        settingsError.value = "Your session expired — please sign in again."
        savingSettings.value = false
        return
    }
    when (val result = ProfileApi.updateMe(token, ProfilePatch(displayName, bio))) {
        is ProfileUpdateResult.Ok -> {
            profile.value = result.profile
            settingsOpen.value = false
        }
        is ProfileUpdateResult.Cooldown -> {
            settingsError.value = "Display names can only change once every 24 hours — you can rename again ${formatRetryAt(result.retryAt)}."
        }
        is ProfileUpdateResult.NameTaken -> {
            settingsError.value = "That display name is already taken."
        }
        is ProfileUpdateResult.Error -> {
            settingsError.value = result.message
        }
    }
    // Runs after every branch, so the saving flag drops whether the update succeeded or not.
    savingSettings.value = false
}
