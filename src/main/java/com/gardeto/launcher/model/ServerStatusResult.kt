package com.gardeto.launcher.model

/**
 * Result of fetching a product's server status.
 */
sealed class ServerStatusResult {
    /**
     * Carries the parsed snapshot whenever the status could be fetched.
     */
    data class Loaded(val status: ServerStatus) : ServerStatusResult()
    /**
     * One case for any failure to obtain a status.
     */
    data object Unavailable : ServerStatusResult()
}
