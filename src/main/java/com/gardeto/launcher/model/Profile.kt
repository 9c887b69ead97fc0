/*
 * Serializable user profile record in which only the display name, bio and avatar URL may be null.
 */
package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val userId: String,
    val displayName: String?,
    val bio: String?,
    val avatarUrl: String?,
    val createdAt: String,
    val updatedAt: String,
)
