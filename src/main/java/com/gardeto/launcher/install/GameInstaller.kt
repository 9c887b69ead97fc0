/*
 * Installs one release of a product: it picks the artifact for the current platform, downloads it
 * to a cache zip, checks its SHA-256, extracts it into the game directory, records the installed
 * version and, when a display name is given, registers a shortcut. Progress is reported through
 * the callback in the order Downloading, Verifying, Installing. Exceptions become an Outcome
 * rather than propagating. Once the download has been attempted, the cached archive and its .part
 * file are deleted on every exit.
 */
package com.gardeto.launcher.install

import com.gardeto.launcher.model.InstalledVersion
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.storage.InstalledVersionStore
import com.gardeto.launcher.storage.LauncherPaths
import com.gardeto.launcher.storage.ProductShortcuts

import java.io.File
import java.time.Instant

/**
 * Ties download → verify → extract → record together for one install of a
 * single game.
 */
object GameInstaller {

    /**
     * Cancelled comes only from Downloader.DownloadCancelled. Failed carries the exception's
     * message or a fallback text.
     */
    sealed class Outcome {
        data object Success : Outcome()
        data object Cancelled : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    sealed class Progress {
        data class Downloading(val bytesRead: Long, val totalBytes: Long) : Progress()
        data object Verifying : Progress()
        data object Installing : Progress()
    }

    fun install(
        productId: String,
        manifest: ReleaseManifest,
        isCancelled: () -> Boolean,
        displayName: String?,
        onProgress: (Progress) -> Unit,
    ): Outcome {
        // This returns before the try block, so nothing is downloaded and no cleanup runs.
        val artifact = manifest.artifacts[currentPlatformKey()]
            ?: return Outcome.Failed("No build has been published for this platform yet.")

        // Version-qualified name, e.g. productId "foo" with version "1.2" gives foo-1.2.zip in the
        // cache root.
        val archive = LauncherPaths.cacheRoot.resolve("$productId-${manifest.version}.zip")
        try {
            Downloader.download(
                url = artifact.url,
                destination = archive,
                expectedSize = artifact.sizeBytes,
                isCancelled = isCancelled,
                onProgress = { read, total -> onProgress(Progress.Downloading(read, total)) },
            )

            onProgress(Progress.Verifying)
            // Verification runs before extraction, so an archive that fails it is never extracted.
            // Anything thrown here ends up as Failed.
            ChecksumVerifier.verify(archive, artifact.sha256)

            onProgress(Progress.Installing)
            val resolvedLaunchTarget = AppImageLayout.extractAndResolveLaunchTarget(
                archive = archive,
                destinationDir = LauncherPaths.gameDir(productId),
            )
            // The record is written only after extraction returns, so it never points at files
            // that were not extracted.
            InstalledVersionStore.write(
                InstalledVersion(
                    productId = productId,
                    version = manifest.version,
                    channel = manifest.channel,
                    installedAt = Instant.now().toString(),
                    artifactSha256 = artifact.sha256,
                    launchTarget = resolvedLaunchTarget,
                ),
            )

            // Shortcut registration is best-effort; a failure here doesn't
            // fail the install.
            if (displayName != null) {
                runCatching { ProductShortcuts.create(productId, displayName, resolvedLaunchTarget) }
                    .onFailure {
                        System.err.println("[launcher] couldn't register a shortcut for $displayName: ${it.message}")
                    }
            }

            return Outcome.Success
        } catch (cancelled: Downloader.DownloadCancelled) {
            // This catch must stay above the generic Exception catch, or a cancellation would be
            // reported as Failed.
            return Outcome.Cancelled
        } catch (e: Exception) {
            return Outcome.Failed(e.message ?: "Install failed for an unknown reason.")
        } finally {
            archive.delete()
            // Also removes the sibling foo-1.2.zip.part for the example above.
            File(archive.parent, "${archive.name}.part").delete()
        }
    }
}
