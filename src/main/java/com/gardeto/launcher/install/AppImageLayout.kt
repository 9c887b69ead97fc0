package com.gardeto.launcher.install

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * A packaged app image: macOS `X.app/Contents/MacOS/X`, Windows `X/X.exe`, Linux `X/bin/X`.
 */
object AppImageLayout {

    /**
     * Extracts [archive] into [destinationDir], replacing what an earlier install put there, and
     * returns this platform's launcher path relative to [destinationDir].
     */
    fun extractAndResolveLaunchTarget(archive: File, destinationDir: File): String {
        destinationDir.listFiles()?.forEach { it.deleteRecursively() }
        val root = destinationDir.canonicalFile
        ZipFile(archive).use { zip ->
            for (entry in zip.entries()) {
                val target = File(root, entry.name).canonicalFile
                if (!target.toPath().startsWith(root.toPath())) throw IOException("The archive has an entry outside its folder: ${entry.name}")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        val tops = root.listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.name }
        val candidates = when (currentPlatformKey()) {
            "macos" -> tops.filter { it.name.endsWith(".app") }
                .map { it.resolve("Contents/MacOS/${it.name.removeSuffix(".app")}") }
            "windows" -> tops.map { it.resolve("${it.name}.exe") }
            else -> tops.map { it.resolve("bin/${it.name}") }
        }
        val launcher = candidates.firstOrNull { it.isFile }
            ?: throw IOException("The download holds no launcher for this platform.")
        return launcher.relativeTo(root).path
    }
}
