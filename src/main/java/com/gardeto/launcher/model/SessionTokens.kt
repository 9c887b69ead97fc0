package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

/** Session access and refresh tokens with their expiry. */
@Serializable
data class SessionTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long
)
