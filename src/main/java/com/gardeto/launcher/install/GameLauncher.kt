/*
 * Starts an installed game's executable from its own directory and passes the handoff port when
 * one is given. Its stdout and stderr are appended to a per-product log, and the call blocks until
 * the game exits, returning the exit code.
 */
package com.gardeto.launcher.install

import com.gardeto.launcher.storage.LauncherPaths

/** Runs an installed game's executable, blocking until it exits. */
object GameLauncher {

    class LaunchFailed(message: String) : Exception(message)

    @JvmStatic
    fun launchAndWait(productId: String, launchTarget: String, handoffPort: Int?): Int {
        val exe = LauncherPaths.gameDir(productId).resolve(launchTarget)
        if (!exe.exists()) {
            throw LaunchFailed("Installed files are missing or incomplete — try reinstalling.")
        }
        exe.setExecutable(true)

        val command = buildList {
            add(exe.absolutePath)
            // A null port omits the flag; port 51234 gives --launcher-port=51234.
            if (handoffPort != null) add("--launcher-port=$handoffPort")
        }
        val process = ProcessBuilder(command)
            .directory(exe.parentFile)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(LauncherPaths.logsDir.resolve("$productId.log")))
            .redirectErrorStream(true)
            .start()

        /**
         * This blocks the calling thread for the whole game session.
         */
        return process.waitFor()
    }
}
