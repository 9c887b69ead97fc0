package com.gardeto.launcher.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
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

/** Colored-pill label per observed state. */
val ServerState.pillLabel: String
    get() = when (this) {
        ServerState.ONLINE -> "ONLINE"
        ServerState.DEGRADED -> "ISSUES"
        ServerState.MAINTENANCE -> "UPDATING"
        ServerState.OFFLINE -> "OFFLINE"
    }

/** The status.json URL derived from the manifest URL (same folder), or null when none is known. */
val Product.statusUrl: String?
    get() = manifestUrl?.substringBeforeLast('/')?.let { "$it/status.json" }

/**
 * Returns null instead of throwing on any malformed instant, so callers can simply omit the time.
 */
internal fun formatLocalTime(iso: String, zone: ZoneId): String? =
    runCatching {
        val instant = Instant.parse(iso)
        // Locale.US keeps the AM/PM marker in English whatever the system locale, e.g. "3:05 PM
        // PDT".
        instant.atZone(zone).format(DateTimeFormatter.ofPattern("h:mm a zzz", Locale.US))
    }.getOrNull()
