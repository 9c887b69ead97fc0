package com.gardeto.launcher.storage

import com.gardeto.launcher.model.SessionTokens

/**
 * Persistence for [SessionTokens] across launcher restarts.
 *
 * macOS uses the Keychain; other systems get a store that keeps nothing.
 */
interface SessionStore {
    /**
     * Null means no tokens are stored.
     */
    fun read(): SessionTokens?
    fun write(tokens: SessionTokens)
    fun clear()

    companion object {
        @JvmStatic
        fun forCurrentOs(): SessionStore {
            // A missing os.name counts as not macOS, so the store that keeps nothing is used.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                "mac" in os -> MacKeychainSessionStore()
                else -> NoOpSessionStore
            }
        }
    }
}
