/*
 * Sorts a local install against a remote release into one of four states, and actionLabel maps
 * each state to its button text.
 */
package com.gardeto.launcher.model

sealed class VersionStatus {
    data object UpToDate : VersionStatus()
    data class UpdateAvailable(
        val installedVersion: String,
        val remoteVersion: String
    ) : VersionStatus()
    data object NotInstalled : VersionStatus()
    data object Unpublished : VersionStatus() // installed but no remote release
}

val VersionStatus.actionLabel: String
    get() = when (this) {
        is VersionStatus.UpToDate -> "Play"
        is VersionStatus.UpdateAvailable -> "Update"
        is VersionStatus.NotInstalled -> "Install"
        is VersionStatus.Unpublished -> "Uninstall"
    }

fun compareVersion(
    installed: InstalledVersion?,
    remote: ReleaseManifest?
): VersionStatus {
    // Must run before the null-remote check below, or an install with no remote release would read
    // as NotInstalled.
    if (remote == null && installed != null) return VersionStatus.Unpublished
    if (remote == null) return VersionStatus.NotInstalled
    if (installed == null) return VersionStatus.NotInstalled
    // Channel must match too: installed 1.2 on one channel against remote 1.2 on another gives
    // UpdateAvailable("1.2", "1.2").
    return if (installed.version == remote.version && installed.channel == remote.channel) {
        VersionStatus.UpToDate
    } else {
        VersionStatus.UpdateAvailable(installed.version, remote.version)
    }
}
