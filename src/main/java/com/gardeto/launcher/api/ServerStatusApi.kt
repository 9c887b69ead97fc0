package com.gardeto.launcher.api

import com.gardeto.launcher.model.ServerStatus
import com.gardeto.launcher.model.ServerStatusResult
import java.net.http.HttpResponse

object ServerStatusApi {
    /** Never throws: any failure to fetch or read the status is [ServerStatusResult.Unavailable]. */
    fun fetch(url: String): ServerStatusResult = runCatching {
        val response = http.send(request(url).GET().build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() == 200) {
            ServerStatusResult.Loaded(apiJson.decodeFromString<ServerStatus>(response.body()))
        } else {
            ServerStatusResult.Unavailable
        }
    }.getOrDefault(ServerStatusResult.Unavailable)
}
