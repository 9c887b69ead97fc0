/*
 * Downloads this platform's installer named in a release manifest, checks its SHA-256, then hands
 * it to UpdateApplier to replace the running launcher. Callers receive Downloading updates, then
 * Verifying, then Restarting, and finally one Outcome. Unsupported means nothing was attempted.
 * Failed covers a missing platform artifact or any exception during download, verification or
 * spawning, after which the cached files are removed.
 */
package com.gardeto.launcher.update

import com.gardeto.launcher.install.ChecksumVerifier
import com.gardeto.launcher.install.Downloader
import com.gardeto.launcher.install.currentPlatformKey
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.storage.LauncherPaths
import java.io.File

object SelfUpdater {

    sealed class Outcome {
        /** The update is being applied and the launcher restarts. */
        data object Restarting : Outcome()

        /** The update can't be applied automatically here; [reason] says why. */
        data class Unsupported(private val reason: String) : Outcome()

        data class Failed(val message: String) : Outcome()
    }

    sealed class Progress {
        data class Downloading(val bytesRead: Long, val totalBytes: Long) : Progress()
        data object Verifying : Progress()
        data object Restarting : Progress()
    }

    fun update(
        manifest: ReleaseManifest,
        target: InstalledLauncher? = InstalledLauncher.current(),
        pid: Long = ProcessHandle.current().pid(),
        log: File = LauncherPaths.logsDir.resolve("self-update.log"),
        onProgress: (Progress) -> Unit,
    ): Outcome {
        if (target == null) {
            return Outcome.Unsupported("Not running from an installed copy of the launcher.")
        }
        if (!UpdateApplier.isSupported(target)) {
            return Outcome.Unsupported("This system can't apply the update automatically.")
        }

        // A missing artifact yields Failed rather than Unsupported, and it is detected before
        // anything is downloaded.
        val artifact = manifest.artifacts[currentPlatformKey()]
            ?: return Outcome.Failed("No launcher build has been published for this platform yet.")

        // Takes the extension from the URL's last path segment, so "app-2.1.msi" gives "msi". A
        // segment with no dot falls back to "bin".
        val extension = artifact.url.substringAfterLast('/').substringAfterLast('.', "bin")
        val installer = LauncherPaths.cacheRoot.resolve("launcher-${manifest.version}.$extension")

        try {
            Downloader.download(artifact.url, installer, artifact.sizeBytes) { read, total ->
                onProgress(Progress.Downloading(read, total))
            }
            onProgress(Progress.Verifying)
            ChecksumVerifier.verify(installer, artifact.sha256)

            onProgress(Progress.Restarting)
            UpdateApplier.spawn(target, installer, pid, log)
            return Outcome.Restarting
        } catch (e: Exception) {
            // Remove the downloaded installer and any partial download.
            installer.delete()
            // Deletes both the final file and the ".part" sibling the downloader may leave behind.
            // Deleting a missing file just returns false.
            File(installer.parentFile, installer.name + ".part").delete()
            return Outcome.Failed(e.message ?: "The update failed for an unknown reason.")
        }
    }
}
