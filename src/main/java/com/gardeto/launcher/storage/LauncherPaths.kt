/*
 * Works out the launcher's data and cache roots for each OS from os.name, environment variables
 * and the user home, and creates each directory the first time it is resolved. The data root holds
 * state, logs and Games/<productId>, and the other storage code gets its file locations from
 * gameDir and versionFile.
 */
package com.gardeto.launcher.storage

import java.io.File

object LauncherPaths {
    /**
     * orEmpty keeps a missing os.name from failing; a name matching neither check takes the XDG
     * branches.
     */
    private val osName = System.getProperty("os.name").orEmpty().lowercase()
    private val isMac = osName.contains("mac")
    private val isWindows = osName.contains("win")

    private val userHome: File get() = File(System.getProperty("user.home"))

    private val dataRoot: File by lazy {
        (if (isMac) userHome.resolve("Library/Application Support/GardeTo")
        else if (isWindows) envDir("LOCALAPPDATA", userHome.resolve("AppData/Local")).resolve("GardeTo")
        else envDir("XDG_DATA_HOME", userHome.resolve(".local/share")).resolve("GardeTo")
        ).also { it.mkdirs() }
    }

    @JvmStatic
    val cacheRoot: File by lazy {
        (if (isMac) userHome.resolve("Library/Caches/GardeTo")
        else if (isWindows) dataRoot.resolve("cache")
        else envDir("XDG_CACHE_HOME", userHome.resolve(".cache")).resolve("GardeTo")
        ).also { it.mkdirs() }
    }

    /** Small UI persistence beside the data root. */
    private val stateDir: File by lazy { dataRoot.resolve("state").also { it.mkdirs() } }

    /** Stored theme setting, `state/theme.txt`. */
    @JvmStatic
    val themeFile: File by lazy { stateDir.resolve("theme.txt") }

    /** Log directory under the data root. */
    @JvmStatic
    val logsDir: File by lazy { dataRoot.resolve("logs").also { it.mkdirs() } }

    /**
     * mkdirs runs on every call, so merely looking up a path creates Games/<productId>.
     */
    fun gameDir(productId: String): File = dataRoot.resolve("Games").resolve(productId).also { it.mkdirs() }

    fun versionFile(productId: String): File = gameDir(productId).resolve("version.json")

    /**
     * Whenever the variable is set, its value replaces the fallback under the user home.
     */
    private fun envDir(name: String, fallback: File): File =
        System.getenv(name)?.let { File(it) } ?: fallback
}
