/*
 * Sealed set of profile-update outcomes, so a when expression can cover each case exhaustively.
 */
package com.gardeto.launcher.model

import java.time.Instant

sealed class ProfileUpdateResult {
    data class Ok(val profile: Profile) : ProfileUpdateResult()
    data class Cooldown(val retryAt: Instant) : ProfileUpdateResult()
    /**
     * Carries no data, so one shared instance serves every occurrence.
     */
    data object NameTaken : ProfileUpdateResult()
    data class Error(val message: String) : ProfileUpdateResult()
}
