package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

/** A published release; [artifacts] is keyed by the platform key of currentPlatformKey(). */
@Serializable
data class ReleaseManifest(
    val productId: String,
    val version: String,
    val channel: String = "stable",
    val publishedAt: String? = null,
    val artifacts: Map<String, ReleaseArtifact> = emptyMap(),
)

@Serializable
data class ReleaseArtifact(
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
)
