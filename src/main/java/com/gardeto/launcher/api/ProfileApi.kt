package com.gardeto.launcher.api

import com.gardeto.launcher.model.ApiErrorBody
import com.gardeto.launcher.model.NameHistoryEntry
import com.gardeto.launcher.model.NameHistoryResponse
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ProfilePatch
import com.gardeto.launcher.model.ProfileUpdateResult
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account's public profile: display name (unique, renamed at most once a day), bio, avatar. */
object ProfileApi {
    private const val BASE = "https://api.playhub.example/v1"

    suspend fun getMe(token: String): Profile? = withContext(Dispatchers.IO) {
        runCatching {
            val response = http.send(request("$BASE/me", token).GET().build(), HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) apiJson.decodeFromString<Profile>(response.body()) else null
        }.getOrNull()
    }

    suspend fun updateMe(token: String, patch: ProfilePatch): ProfileUpdateResult = withContext(Dispatchers.IO) {
        val response = runCatching {
            http.send(
                request("$BASE/me", token)
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(apiJson.encodeToString(patch)))
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        }.getOrElse { return@withContext ProfileUpdateResult.Error("Couldn't reach the server — check your connection.") }
        if (response.statusCode() == 200) {
            return@withContext ProfileUpdateResult.Ok(apiJson.decodeFromString<Profile>(response.body()))
        }
        val error = runCatching { apiJson.decodeFromString<ApiErrorBody>(response.body()) }.getOrNull()
            ?: return@withContext ProfileUpdateResult.Error("The server answered ${response.statusCode()}.")
        val retryAt = error.retryAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        when {
            error.code == "name_taken" -> ProfileUpdateResult.NameTaken
            error.code == "rename_cooldown" && retryAt != null -> ProfileUpdateResult.Cooldown(retryAt)
            else -> ProfileUpdateResult.Error(error.message)
        }
    }

    /** Earlier display names of [userId], newest first; empty when they can't be fetched. */
    suspend fun getHistory(userId: String): List<NameHistoryEntry> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$BASE/users/${URLEncoder.encode(userId, "UTF-8")}/name-history"
            val response = http.send(request(url).GET().build(), HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) apiJson.decodeFromString<NameHistoryResponse>(response.body()).history else emptyList()
        }.getOrDefault(emptyList())
    }
}
