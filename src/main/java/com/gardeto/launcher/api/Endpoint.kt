package com.gardeto.launcher.api

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration
import kotlinx.serialization.json.Json

/**
 * Where requests go. With the system property `gardeto.launcher.endpoint` set to an origin such
 * as http://127.0.0.1:8080, every URL keeps its path and query but is sent to that origin;
 * unset or blank, URLs are used as written.
 */
object Endpoint {
    fun resolve(url: String): String {
        val origin = System.getProperty("gardeto.launcher.endpoint")?.trim()?.trimEnd('/')
        if (origin.isNullOrEmpty()) return url
        val uri = URI(url)
        return origin + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}

internal val http: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

/** Unknown fields are skipped and null fields left out, so a patch carries only what it sets. */
internal val apiJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/** A request to [url] through [Endpoint], with the bearer token when one is given. */
internal fun request(url: String, token: String? = null): HttpRequest.Builder =
    HttpRequest.newBuilder(URI(Endpoint.resolve(url)))
        .timeout(Duration.ofSeconds(30))
        .apply { if (token != null) header("Authorization", "Bearer $token") }
