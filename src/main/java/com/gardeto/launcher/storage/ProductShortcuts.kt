package com.gardeto.launcher.storage

import com.gardeto.launcher.install.currentPlatformKey
import java.io.File

/**
 * Puts a double-clickable launcher entry on the OS for a product.
 *
 * - **macOS**: a stub `.app` bundle in `~/Applications`. It carries the game's own icon, if one is
 *   found, and a script that opens the launcher with `--play <id>`, first by bundle identifier and
 *   then by application name.
 * - **Windows**: a `.lnk` in the user's Start Menu folder, written by PowerShell's WScript.Shell.
 * - **Linux**: a `.desktop` file under the user's XDG data directory.
 */
object ProductShortcuts {

    /**
     * The launch target is resolved against the product's game directory; on Windows and Linux the
     * shortcut starts the launcher, and this path only supplies the icon.
     */
    fun create(productId: String, displayName: String, launchTarget: String) {
        val exe = LauncherPaths.gameDir(productId).resolve(launchTarget)
        when (currentPlatformKey()) {
            "windows" -> createWindowsShortcut(displayName, productId, exe)
            "macos" -> createMacStubApp(displayName, productId, exe)
            else -> createLinuxDesktopEntry(displayName, productId, exe)
        }
    }

    internal fun macStubApp(displayName: String): File =
        userHome().resolve("Applications").resolve("$displayName.app")

    internal fun windowsShortcut(displayName: String): File =
        envDir("APPDATA", userHome().resolve("AppData/Roaming"))
            .resolve("Microsoft/Windows/Start Menu/Programs/Tick Gaming")
            .resolve("$displayName.lnk")

    internal fun linuxDesktopEntry(productId: String): File =
        envDir("XDG_DATA_HOME", userHome().resolve(".local/share"))
            .resolve("applications/gardeto-$productId.desktop")

    // --- macOS ------------------------------------------------------------------------------

    private fun createMacStubApp(displayName: String, productId: String, exe: File) {
        val app = macStubApp(displayName)
        // Any earlier stub with the same name is removed first, so files from a previous install,
        // such as an old icon, never linger.
        app.deleteRecursively()
        val contents = app.resolve("Contents").apply { mkdirs() }
        val macos = contents.resolve("MacOS").apply { mkdirs() }
        val resources = contents.resolve("Resources").apply { mkdirs() }

        // Borrow the game's icon if its bundle shipped one; it is copied into the stub.
        val appBundle = generateSequence(exe) { it.parentFile }
            .firstOrNull { it.name.endsWith(".app") }
        // Only the first .icns found is used; with no enclosing .app bundle, or no .icns in it,
        // the stub has no icon.
        val icon = appBundle?.resolve("Contents/Resources")?.listFiles { f -> f.extension == "icns" }?.firstOrNull()
        val iconEntry = icon?.let {
            it.copyTo(resources.resolve("$displayName.icns"), overwrite = true)
            "$displayName.icns"
        }

        // Opens the launcher by bundle identifier, falling back to opening it by name.
        val script = macos.resolve(displayName)
        // sh takes single-quoted text literally; a quote inside closes, escapes and reopens them.
        fun sh(s: String) = "'" + s.replace("'", "'\\''") + "'"
        // The script name must match CFBundleExecutable in Info.plist, which is also the display
        // name.
        script.writeText(
            """
            |#!/bin/sh
            |# Written by the Tick Gaming launcher. Opens the launcher, which signs in,
            |# checks for an update and then starts the game with the session handed over.
            |open -b "com.gardeto.launcher" --args --play ${sh(productId)} \
            |  || open -a "Tick Gaming" --args --play ${sh(productId)}
            |""".trimMargin()
        )
        // Passing false for ownerOnly makes the script executable for all users, not just the
        // owner.
        script.setExecutable(true, false)

        // Names are XML-escaped here, as the shell script above quotes them for sh.
        contents.resolve("Info.plist").writeText(
            """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            |<plist version="1.0">
            |<dict>
            |  <key>CFBundleName</key><string>${xml(displayName)}</string>
            |  <key>CFBundleDisplayName</key><string>${xml(displayName)}</string>
            |  <key>CFBundleIdentifier</key><string>com.gardeto.launcher.shortcut.${xml(productId)}</string>
            |  <key>CFBundleExecutable</key><string>${xml(displayName)}</string>
            |  <key>CFBundlePackageType</key><string>APPL</string>
            |  <key>CFBundleVersion</key><string>1</string>
            |  <key>CFBundleShortVersionString</key><string>1.0</string>
            |${if (iconEntry != null) "  <key>CFBundleIconFile</key><string>${xml(iconEntry)}</string>\n" else ""}
            |  <key>LSUIElement</key><true/>
            |  <key>LSApplicationCategoryType</key><string>public.app-category.games</string>
            |</dict>
            |</plist>
            |""".trimMargin()
        )
        // Bundle type APPL and the creator code are written as plain ASCII.
        contents.resolve("PkgInfo").writeText("APPL????")
    }

    // --- Windows ----------------------------------------------------------------------------

    private fun createWindowsShortcut(displayName: String, productId: String, exe: File) {
        // With no launcher executable of its own (running under plain java), no shortcut is made
        // and the call returns quietly.
        val launcher = launcherExecutable() ?: return
        val lnk = windowsShortcut(displayName)
        lnk.parentFile.mkdirs()

        // PowerShell single quotes escape by doubling; a mismatched quote would break the script.
        fun ps(s: String) = s.replace("'", "''")

        val script = """
            |${'$'}shell = New-Object -ComObject WScript.Shell
            |${'$'}s = ${'$'}shell.CreateShortcut('${ps(lnk.absolutePath)}')
            |${'$'}s.TargetPath = '${ps(launcher.absolutePath)}'
            |${'$'}s.Arguments = '--play ${ps(productId)}'
            |${'$'}s.WorkingDirectory = '${ps(launcher.parentFile.absolutePath)}'
            |${'$'}s.IconLocation = '${ps(exe.absolutePath)},0'
            |${'$'}s.Description = 'Play ${ps(displayName)} through Tick Gaming'
            |${'$'}s.Save()
            |""".trimMargin()

        // Errors are merged into stdout, so the output is read in full before waitFor, which keeps
        // a full pipe from blocking the process; a non-zero exit raises with that output.
        val process = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
            .redirectErrorStream(true)
            .start()
        val out = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) error("powershell shortcut creation failed: $out")
    }

    // --- Linux ------------------------------------------------------------------------------

    private fun createLinuxDesktopEntry(displayName: String, productId: String, exe: File) {
        val launcher = launcherExecutable() ?: return
        // The icon is looked for in a lib folder beside the executable's parent folder, taking the
        // first .png found; for exe /g/bin/run it searches /g/lib.
        val icon = exe.parentFile?.parentFile?.resolve("lib")
            ?.listFiles { f -> f.extension == "png" }?.firstOrNull()
        val entry = linuxDesktopEntry(productId)
        entry.parentFile.mkdirs()
        entry.writeText(
            """
            |[Desktop Entry]
            |Type=Application
            |Name=$displayName
            |Comment=Play $displayName through Tick Gaming
            |Exec="${launcher.absolutePath}" --play $productId
            |${if (icon != null) "Icon=${icon.absolutePath}\n" else ""}
            |Terminal=false
            |Categories=Game;
            |""".trimMargin()
        )
    }

    /**
     * Relative default paths such as AppData/Roaming are resolved under this directory.
     */
    private fun userHome(): File = File(System.getProperty("user.home"))

    /**
     * The variable is used as given when set, even if it is empty.
     */
    private fun envDir(name: String, fallback: File): File =
        System.getenv(name)?.let(::File) ?: fallback

    /**
     * Ampersand is replaced first; doing it later would escape the ampersands the other
     * replacements add.
     */
    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The launcher's own executable, taken from the running process's command.
     * Null when the process is a plain `java` / `javaw` binary.
     */
    private fun launcherExecutable(): File? {
        // A process with no known command yields null, the same as plain java.
        val command = ProcessHandle.current().info().command().orElse(null) ?: return null
        val file = File(command)
        val name = file.nameWithoutExtension.lowercase()
        // For example, java.exe becomes java, so both the bare and the .exe forms count as plain
        // java.
        return file.takeUnless { name == "java" || name == "javaw" }
    }
}
