package com.gardeto.launcher.api

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Avatar images in the storage API's public "avatars" bucket, one folder per user. */
object AvatarUploadApi {
    private const val STORAGE_BASE = "https://auth.playhub.example/storage/v1/object"
    private val mimeByExtension = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif")

    class PickedImage(val bytes: ByteArray, val mime: String)

    /** Asks for an image file; null when the dialog is cancelled. */
    fun pickImageFile(): PickedImage? {
        val dialog = FileDialog(null as Frame?, "Choose a picture", FileDialog.LOAD)
        dialog.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in mimeByExtension }
        dialog.isVisible = true
        val file = dialog.files.firstOrNull() ?: return null
        return PickedImage(file.readBytes(), mimeOf(file))
    }

    private fun mimeOf(file: File): String = mimeByExtension[file.extension.lowercase()] ?: "application/octet-stream"

    /** Uploads the picture under the user's folder and returns its public URL, or null. */
    suspend fun upload(userId: String, token: String, bytes: ByteArray, mime: String): String? = withContext(Dispatchers.IO) {
        val extension = mimeByExtension.entries.firstOrNull { it.value == mime }?.key ?: "bin"
        val path = "avatars/$userId/${UUID.randomUUID()}.$extension"
        runCatching {
            val response = http.send(
                request("$STORAGE_BASE/$path", token)
                    .header("Content-Type", mime)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                    .build(),
                HttpResponse.BodyHandlers.discarding(),
            )
            if (response.statusCode() in 200..299) "$STORAGE_BASE/public/$path" else null
        }.getOrNull()
    }

    /** Deletes the stored picture behind a public URL; an URL outside the bucket is left alone. */
    suspend fun deleteByPublicUrl(token: String, url: String) {
        val path = url.substringAfter("/object/public/", "").takeIf { it.startsWith("avatars/") } ?: return
        withContext(Dispatchers.IO) {
            runCatching { http.send(request("$STORAGE_BASE/$path", token).DELETE().build(), HttpResponse.BodyHandlers.discarding()) }
        }
    }
}
