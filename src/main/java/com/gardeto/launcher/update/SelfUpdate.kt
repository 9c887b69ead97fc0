/*
 * Fetches the published launcher manifest and compares its version with the running one, which is
 * read from a system property.
 */
package com.gardeto.launcher.update

import com.gardeto.launcher.api.ManifestApi
import com.gardeto.launcher.model.ReleaseManifest

object SelfUpdate {
    private val currentVersion: String
        get() = System.getProperty("gardeto.launcher.version") ?: "1.0.0"

    @JvmStatic
    fun fetchLatest(): ReleaseManifest? {
        return ManifestApi.fetch("https://downloads.example/launcher/latest.json")
    }

    /**
     * Any inequality counts, so an older manifest also reports an update.
     */
    fun isUpdateAvailable(manifest: ReleaseManifest?): Boolean = manifest != null && manifest.version != currentVersion
}
