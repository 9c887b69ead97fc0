package com.gardeto.launcher.api

import com.gardeto.launcher.model.Identity
import java.net.URLEncoder
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The sign-in providers linked to the account, from the auth API's user endpoint. */
object SupabaseIdentityApi {
    internal const val AUTH_BASE = "https://auth.playhub.example/auth/v1"

    @Serializable
    private class UserBody(val identities: List<IdentityBody> = emptyList())

    @Serializable
    private class IdentityBody(@SerialName("identity_id") val identityId: String, val provider: String)

    suspend fun identities(token: String): List<Identity> = withContext(Dispatchers.IO) {
        runCatching {
            val response = http.send(request("$AUTH_BASE/user", token).GET().build(), HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) return@runCatching emptyList()
            apiJson.decodeFromString<UserBody>(response.body()).identities.map { Identity(it.identityId, it.provider) }
        }.getOrDefault(emptyList())
    }

    suspend fun unlinkIdentity(token: String, identityId: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$AUTH_BASE/user/identities/${URLEncoder.encode(identityId, "UTF-8")}"
            http.send(request(url, token).DELETE().build(), HttpResponse.BodyHandlers.discarding()).statusCode() in 200..299
        }.getOrDefault(false)
    }
}
