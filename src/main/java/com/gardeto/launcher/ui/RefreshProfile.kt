package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.api.ProfileApi
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.model.Profile

// Token-bearing API calls use a freshly obtained access token.
internal suspend fun refreshProfile(sessionManager: SessionManager, accessToken: MutableState<String?>, loggedIn: MutableState<Boolean>, profile: MutableState<Profile?>) {
    val token = sessionManager.freshAccessToken()
    // Store the token even when it is null, so callers never keep a stale one.
    accessToken.value = token
    if (token == null) {
        // No usable session — treat it as logged out.
        loggedIn.value = false
        profile.value = null
        return
    }
    // Reached only with a non-null token; the profile is replaced by whatever getMe returns.
    profile.value = ProfileApi.getMe(token)
}
