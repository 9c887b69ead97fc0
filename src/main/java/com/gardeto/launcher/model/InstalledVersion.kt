/*
 * Serializable record of an installed product version; the channel falls back to "stable" when it
 * is omitted.
 */
package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class InstalledVersion(
    val productId: String,
    val version: String,
    val channel: String = "stable",
    val installedAt: String,
    val artifactSha256: String,
    val launchTarget: String
)
