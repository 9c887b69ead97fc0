package com.gardeto.launcher.install

import com.gardeto.launcher.api.Endpoint
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration

/** Streams a file over HTTP into `<destination>.part`, then renames it to [destination]. */
object Downloader {

    class DownloadCancelled : Exception("The download was cancelled.")

    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    fun download(
        url: String,
        destination: File,
        expectedSize: Long,
        isCancelled: () -> Boolean = { false },
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ) {
        val part = File(destination.parentFile, "${destination.name}.part")
        destination.parentFile?.mkdirs()
        val request = HttpRequest.newBuilder(URI(Endpoint.resolve(url))).GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { input ->
            if (response.statusCode() !in 200..299) {
                throw IOException("The download failed: the server answered ${response.statusCode()}.")
            }
            var read = 0L
            onProgress(0L, expectedSize)
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked between chunks, so a cancel stops the download within one read.
                    if (isCancelled()) throw DownloadCancelled()
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    read += count
                    if (read > expectedSize) throw IOException("The download is larger than published.")
                    onProgress(read, expectedSize)
                }
            }
            if (read != expectedSize) throw IOException("The download ended early: $read of $expectedSize bytes.")
        }
        Files.move(part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
