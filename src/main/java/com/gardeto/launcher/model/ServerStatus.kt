package com.gardeto.launcher.model

import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * A snapshot of a product's server status.
 */
@Serializable
data class ServerStatus(
    private val productId: String,
    val state: ServerState,
    /** Maintainer-authored headline; blank/null falls back to a state default. */
    private val message: String? = null,
    private val since: String? = null,
    /** ISO-8601 instant; rendered as the local wall-clock time. */
    private val expectedBackAt: String? = null,
    private val updatedAt: String,
) {
    /** The maintainer message, or a state-derived default. */
    fun headline(displayName: String): String {
        // A message of only whitespace counts as absent, so the state default is used instead of
        // an empty headline.
        val base = when {
            !message.isNullOrBlank() -> message
            state == ServerState.ONLINE -> "$displayName servers are online."
            state == ServerState.DEGRADED -> "$displayName servers are having issues. Some features may not work."
            state == ServerState.MAINTENANCE -> "$displayName servers are updating."
            else -> "$displayName servers are offline."
        }
        // An unparseable timestamp yields null, which drops the "Back around" suffix rather than
        // failing the headline.
        val back = expectedBackAt?.let { formatLocalTime(it, ZoneId.systemDefault()) }
        // ONLINE never gets a return time, even if a stale expectedBackAt is still present.
        return if (back != null && state != ServerState.ONLINE) "$base Back around $back." else base
    }
}
