@file:JvmName("ServerStatusKt")

package com.gardeto.launcher.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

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
