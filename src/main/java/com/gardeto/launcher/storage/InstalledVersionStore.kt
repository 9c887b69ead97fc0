/*
 * Loads and saves each product's InstalledVersion as JSON in the version.json file that
 * LauncherPaths places inside that product's game directory.
 */
package com.gardeto.launcher.storage

import com.gardeto.launcher.model.InstalledVersion
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Reads and writes version.json; fields a newer launcher adds are ignored. */
private val json = Json { ignoreUnknownKeys = true }

object InstalledVersionStore {
    fun read(productId: String): InstalledVersion? {
        // Resolving the path goes through gameDir, which creates the game directory if it is
        // absent, even on a read.
        val file = LauncherPaths.versionFile(productId)
        if (!file.exists()) return null
        // A missing file and one that fails to decode both give null; decode errors are swallowed
        // here.
        return runCatching { json.decodeFromString<InstalledVersion>(file.readText()) }.getOrNull()
    }

    @JvmStatic
    fun write(installed: InstalledVersion) {
        val file = LauncherPaths.versionFile(installed.productId)
        file.writeText(json.encodeToString(installed))
    }
}
