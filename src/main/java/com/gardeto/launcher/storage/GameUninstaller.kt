package com.gardeto.launcher.storage

import com.gardeto.launcher.install.currentPlatformKey

/**
 * Removes an installed game's data, and its OS launcher shortcut if it has one.
 */
object GameUninstaller {

    /**
     * Deletes this OS's shortcut for [productId], if any, and then the game's whole data
     * directory under the launcher root (version marker and the full installed file tree).
     *
     * [onProgress] is called with `(done, total)` as files are removed. It's called
     * synchronously on the calling thread.
     *
     * Shortcut deletion catches and reports its own errors.
     */
    fun uninstall(
        productId: String,
        displayName: String?,
        onProgress: (done: Int, total: Int) -> Unit,
    ) {
        // Remove the OS-level launcher shortcut first; without a display name there is none to look up.
        if (displayName != null) {
            // Any failure here is reported and swallowed so the data directory is still removed.
            runCatching {
                when (currentPlatformKey()) {
                    "macos" -> ProductShortcuts.macStubApp(displayName).deleteRecursively()
                    "windows" -> ProductShortcuts.windowsShortcut(displayName).delete()
                    else -> ProductShortcuts.linuxDesktopEntry(productId).delete()
                }
            }.onFailure {
                System.err.println("[launcher] couldn't remove the shortcut for $displayName: ${it.message}")
            }
        }

        // gameDir creates the directory if it is missing, so the walk below always has at least
        // this entry.
        val gameDir = LauncherPaths.gameDir(productId)
        // Pre-count the files under the game dir (directories excluded) so onProgress has a
        // real denominator before deletion starts.
        val total = gameDir.walkBottomUp().count { it.isFile }.coerceAtLeast(1)
        var done = 0
        // The first report is 0 of total, so a UI can show an empty bar before anything is
        // removed.
        onProgress(0, total)
        // walkBottomUp lists children before their enclosing directory entry, so files are
        // deleted individually (reporting each) and each directory is removed once its
        // children are gone — ending with `gameDir` itself.
        for (entry in gameDir.walkBottomUp()) {
            if (entry.isFile) {
                // The result of delete is ignored; a file that can't be removed still counts
                // toward done, so progress always reaches total.
                entry.delete()
                done += 1
                onProgress(done, total)
            } else {
                // A directory whose delete fails is left in place and the loop carries on.
                entry.delete()
            }
        }
    }
}
