package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.api.AvatarUploadApi
import com.gardeto.launcher.api.ProfileApi
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ProfilePatch
import com.gardeto.launcher.model.ProfileUpdateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the user pick an image, uploads it as the new avatar and stores it in the
 * profile. Clears the busy flag on every way out.
 */
suspend fun changeAvatar(
    sessionManager: SessionManager,
    userId: String,
    accessTokenState: MutableState<String?>,
    avatarErrorState: MutableState<String?>,
    avatarBusyState: MutableState<Boolean>,
    profileState: MutableState<Profile?>
) {
    // The refreshed token is written back even when null, so the rest of the UI sees the expired
    // session too.
    val accessToken = sessionManager.freshAccessToken().also { accessTokenState.value = it }
    if (accessToken == null) {
        avatarErrorState.value = "Your session expired — please sign in again."
        avatarBusyState.value = false
        return
    }

    val picked = withContext(Dispatchers.IO) { AvatarUploadApi.pickImageFile() }
    // A cancelled pick is not an error, so only the busy flag is cleared.
    if (picked == null) {
        avatarBusyState.value = false
        return
    }
    // 2 MB upper limit for avatar images
    if (picked.bytes.size > 2 * 1024 * 1024) {
        avatarErrorState.value = "Image must be 2MB or smaller."
        avatarBusyState.value = false
        return
    }

    // Read before the upload and update, because a successful update replaces profileState with
    // the new profile.
    val oldAvatarUrl = profileState.value?.avatarUrl
    val newUrl = AvatarUploadApi.upload(userId, accessToken, picked.bytes, picked.mime)
    if (newUrl == null) {
        avatarErrorState.value = "Upload failed — try again."
        avatarBusyState.value = false
        return
    }

    // The returned profile is checked rather than newUrl, since the server's stored avatar decides
    // whether the old file is still in use.
    val result = ProfileApi.updateMe(accessToken, ProfilePatch(avatarUrl = newUrl))
    when (result) {
        is ProfileUpdateResult.Ok -> {
            profileState.value = result.profile
            // Only delete the old file once the updated profile points at a different one.
            if (oldAvatarUrl != null && oldAvatarUrl != result.profile.avatarUrl) {
                // Runs only after the profile update succeeds, so a failed update never leaves the
                // profile pointing at a deleted file.
                AvatarUploadApi.deleteByPublicUrl(accessToken, oldAvatarUrl)
            }
        }
        is ProfileUpdateResult.Error -> avatarErrorState.value = result.message
        is ProfileUpdateResult.NameTaken, is ProfileUpdateResult.Cooldown -> {}
    }
    avatarBusyState.value = false
}
