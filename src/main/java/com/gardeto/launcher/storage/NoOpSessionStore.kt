/*
 * read always returns null, and write and clear do nothing, so no session outlives a call.
 */
package com.gardeto.launcher.storage

import com.gardeto.launcher.model.SessionTokens

/** Session store that persists nothing. */
internal object NoOpSessionStore : SessionStore {
    override fun read(): SessionTokens? = null
    override fun write(tokens: SessionTokens) = Unit
    override fun clear() = Unit
}
