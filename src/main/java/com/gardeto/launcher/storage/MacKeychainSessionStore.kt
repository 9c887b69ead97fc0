package com.gardeto.launcher.storage

import com.gardeto.launcher.model.SessionTokens
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val sessionJson = Json { ignoreUnknownKeys = true }

internal class MacKeychainSessionStore : SessionStore {
    private val service = "com.gardeto.launcher"
    private val account = "session"

    override fun read(): SessionTokens? {
        val value = runSecurity("find-generic-password", "-s", service, "-a", account, "-w") ?: return null
        // Stored text that doesn't decode as SessionTokens reads as no session.
        return runCatching { sessionJson.decodeFromString<SessionTokens>(value) }.getOrNull()
    }

    override fun write(tokens: SessionTokens) {
        // -U updates the existing item instead of failing when one is already stored. The command
        // goes in on stdin (-i), so the tokens never show in the process list; its single quotes
        // take the JSON literally.
        val secret = sessionJson.encodeToString(tokens).replace("'", "'\"'\"'")
        runSecurity("-i", input = "add-generic-password -U -s $service -a $account -w '$secret'\n")
    }

    override fun clear() {
        runSecurity("delete-generic-password", "-s", service, "-a", account)
    }

    private fun runSecurity(vararg args: String, input: String? = null): String? = runCatching {
        // stdout is read fully before waitFor so the child can't block on a full pipe.
        val process = ProcessBuilder("security", *args).start()
        input?.let { text -> process.outputStream.bufferedWriter().use { it.write(text) } }
        val out = process.inputStream.bufferedReader().readText().trim()
        // A zero exit with empty output also counts as null, so callers can't tell an empty secret
        // from a failure.
        if (process.waitFor() == 0 && out.isNotEmpty()) out else null
    }.getOrNull()
}
