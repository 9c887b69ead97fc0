/*
 * Shows a circular avatar image loaded over HTTP, falling back to an initial-letter avatar when no
 * URL is given, while the image loads, or when loading fails. Bitmaps decoded from a 200 response
 * are stored in a map keyed by the URL string, so any later composition with the same URL starts
 * with the image and skips the request.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.gardeto.launcher.api.Endpoint

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared by every AsyncAvatar call and never cleared; entries are only added after a successful
 * decode.
 */
private val avatarCache = mutableMapOf<String, ImageBitmap>()
private val avatarClient = HttpClient.newHttpClient()

@Composable
fun AsyncAvatar(url: String?, letter: String, size: Dp, modifier: Modifier = Modifier) {
    if (url.isNullOrBlank()) {
        InitialAvatar(letter, size, modifier)
        return
    }

    // Start from the cached bitmap, if one was loaded before
    var bitmap by remember(url) { mutableStateOf(avatarCache[url]) }

    // Keyed on url, so a new URL cancels any running load and starts another; a cached bitmap
    // returns at once.
    LaunchedEffect(url) {
        if (bitmap != null) return@LaunchedEffect
        val loaded = withContext(Dispatchers.IO) {
            // An exception, a non-200 status or an undecodable body all give null, so nothing is
            // cached and the letter avatar stays.
            runCatching {
                val request = HttpRequest.newBuilder(URI(Endpoint.resolve(url))).GET().build()
                val response = avatarClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
                if (response.statusCode() == 200) {
                    ImageIO.read(ByteArrayInputStream(response.body()))?.toComposeImageBitmap()
                } else null
            }.getOrNull()
        }
        if (loaded != null) {
            avatarCache[url] = loaded
            bitmap = loaded
        }
    }

    // A local copy lets the null check smart-cast, which the delegated state property does not
    // allow.
    val bmp = bitmap
    if (bmp == null) {
        InitialAvatar(letter, size, modifier)
    } else {
        Image(
            bitmap = bmp,
            contentDescription = null,
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    }
}
