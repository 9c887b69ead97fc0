package com.gardeto.launcher.auth

import com.gardeto.launcher.api.SupabaseIdentityApi
import com.gardeto.launcher.api.apiJson
import com.gardeto.launcher.api.http
import com.gardeto.launcher.api.request
import com.gardeto.launcher.model.SessionTokens
import com.gardeto.launcher.storage.SessionStore
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in session. It is kept in memory, so a sign-in holds for the whole run even where
 * the OS store keeps nothing, and written through to [store].
 */
class SessionManager(private val store: SessionStore) : SessionStore {
    private var loaded = false
    private var current: SessionTokens? = null
    private val refreshLock = Mutex()

    @Synchronized
    override fun read(): SessionTokens? {
        if (!loaded) {
            current = store.read()
            loaded = true
        }
        return current
    }

    @Synchronized
    override fun write(tokens: SessionTokens) {
        current = tokens
        loaded = true
        store.write(tokens)
    }

    @Synchronized
    override fun clear() {
        current = null
        loaded = true
        store.clear()
    }

    /**
     * The access token, refreshed first when it expires within a minute; null when there is no
     * session or the refresh fails.
     */
    suspend fun freshAccessToken(): String? = refreshLock.withLock {
        val tokens = withContext(Dispatchers.IO) { read() } ?: return null
        if (tokens.expiresAt > Instant.now().epochSecond + 60) return tokens.accessToken
        val refreshed = requestTokens("refresh_token", """{"refresh_token":${quote(tokens.refreshToken)}}""")
            ?: return null
        withContext(Dispatchers.IO) { write(refreshed) }
        refreshed.accessToken
    }
}

@Serializable
private class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_at") val expiresAt: Long,
)

internal fun quote(value: String): String = apiJson.encodeToString(value)

/** Asks the auth API's token endpoint for a session; null when it refuses or can't be reached. */
internal suspend fun requestTokens(grantType: String, body: String): SessionTokens? = withContext(Dispatchers.IO) {
    runCatching {
        val response = http.send(
            request("${SupabaseIdentityApi.AUTH_BASE}/token?grant_type=$grantType")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (response.statusCode() != 200) return@runCatching null
        val tokens = apiJson.decodeFromString<TokenResponse>(response.body())
        SessionTokens(tokens.accessToken, tokens.refreshToken, tokens.expiresAt)
    }.getOrNull()
}
