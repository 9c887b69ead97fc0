package com.gardeto.launcher.model

/**
 * Each status maps to one button label through actionLabel, so a new subclass must also get a
 * branch there.
 */
sealed class VersionStatus {
    data object UpToDate : VersionStatus()
    data class UpdateAvailable(
        val installedVersion: String,
        val remoteVersion: String
    ) : VersionStatus()
    data object NotInstalled : VersionStatus()
    data object Unpublished : VersionStatus() // installed but no remote release
}
