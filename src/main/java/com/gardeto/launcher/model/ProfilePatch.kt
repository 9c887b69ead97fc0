/*
 * Serializable set of editable profile fields, each null unless given.
 */
package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePatch(
    val displayName: String? = null,
    val bio: String? = null,
    val avatarUrl: String? = null,
)
