package com.gardeto.launcher.install

/**
 * This is read once. A missing property becomes empty and, like any unmatched OS, maps to "linux".
 */
private val osName = System.getProperty("os.name").orEmpty().lowercase()

/**
 * Maps the running JVM's OS onto the same key `ReleaseManifest.artifacts` is
 * published under. Intel vs. Apple Silicon isn't distinguished.
 */
fun currentPlatformKey(): String = when {
    osName.contains("mac") -> "macos"
    osName.contains("win") -> "windows"
    else -> "linux"
}
