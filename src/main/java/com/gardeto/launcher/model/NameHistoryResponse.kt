/*
 * Serializable wrapper holding a history list of NameHistoryEntry records.
 */
package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class NameHistoryResponse(val history: List<NameHistoryEntry>)
