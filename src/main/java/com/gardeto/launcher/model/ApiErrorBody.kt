/*
 * Serializable error payload with a code, a message and an optional retry time.
 */
package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String,
    val retryAt: String? = null
)
