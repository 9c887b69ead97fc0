package com.gardeto.launcher.api

import com.gardeto.launcher.model.ReleaseManifest
import java.net.http.HttpResponse

object ManifestApi {
    /** The release manifest at [url]; null when it can't be fetched or read. */
    fun fetch(url: String): ReleaseManifest? = runCatching {
        val response = http.send(request(url).GET().build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() == 200) apiJson.decodeFromString<ReleaseManifest>(response.body()) else null
    }.getOrNull()
}
