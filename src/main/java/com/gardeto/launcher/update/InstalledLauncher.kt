package com.gardeto.launcher.update

import com.gardeto.launcher.install.currentPlatformKey
import java.io.File

/**
 * The on-disk shape of *this* running launcher — the thing a self-update has to
 * replace. Detected from the JVM's own executable path.
 */
sealed class InstalledLauncher {
    /** A jpackage `.app` bundle. */
    data class MacAppBundle(val app: File, private val executable: File) : InstalledLauncher()

    /**
     * A jpackage Windows install. [allUsers] is true when it sits under Program
     * Files, i.e. a per-machine install.
     */
    data class WindowsInstall(
        private val root: File,
        val executable: File,
        val allUsers: Boolean,
    ) : InstalledLauncher()

    /** A `.deb`/`.rpm` install. */
    data class LinuxPackage(val executable: File) : InstalledLauncher()

    companion object {
        /**
         * Null when we can't tell whether this is an installed launcher — in which
         * case the caller should degrade gracefully rather than guess.
         */
        fun current(): InstalledLauncher? {
            // With no command path from the OS, nothing can be detected, so the result is null.
            val executable = ProcessHandle.current().info().command().orElse(null)
                ?.let(::File) ?: return null

            val platform = currentPlatformKey()

            // A plain JDK binary is not an installed launcher.
            val stem = executable.nameWithoutExtension.lowercase()
            // A bare java or javaw means the launcher is running on a plain JDK, so there is
            // nothing installed to replace.
            if (stem == "java" || stem == "javaw") return null

            return when (platform) {
                "macos" -> {
                    // Walks up from the executable's own folder; the first ancestor named *.app is
                    // taken as the bundle, and no such ancestor yields null.
                    val app = generateSequence(executable.parentFile) { it.parentFile }
                        .firstOrNull { it.name.endsWith(".app") } ?: return null
                    MacAppBundle(app, executable)
                }

                "windows" -> {
                    if (!executable.name.endsWith(".exe", ignoreCase = true)) return null
                    // The install root is the folder holding the .exe.
                    val root = executable.parentFile ?: return null
                    val programFiles = listOfNotNull(
                        System.getenv("ProgramFiles"),
                        System.getenv("ProgramFiles(x86)"),
                    ).map(::File)
                    // Windows paths are case-insensitive, so both sides are lowercased before the
                    // prefix check.
                    val resolved = root.absolutePath.lowercase()
                    // A root under either ProgramFiles or ProgramFiles(x86) counts as per-machine;
                    // unset variables are dropped, leaving allUsers false.
                    val allUsers = programFiles.any { resolved.startsWith(it.absolutePath.lowercase()) }
                    WindowsInstall(root, executable, allUsers)
                }

                else -> LinuxPackage(executable)
            }
        }
    }
}
