/*
 * Serializable record of one display name and when it was changed.
 */
package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class NameHistoryEntry(
    val displayName: String,
    val changedAt: String
)
