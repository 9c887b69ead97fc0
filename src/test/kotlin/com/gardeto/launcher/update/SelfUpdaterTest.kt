/*
 * Exercises SelfUpdater against the stub launcher manifest. A plain JVM gets Unsupported, and a
 * build whose checksum doesn't match gets Failed with no installer left in the cache. A verified
 * build is handed to a helper that waits for a given process to exit, then relaunches. The
 * manifest is fetched when each test instance is built, and the target is a Mac app bundle path
 * inside a fresh temp folder.
 */
package com.gardeto.launcher.update

import com.gardeto.launcher.TestStubs
import com.gardeto.launcher.storage.LauncherPaths
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SelfUpdaterTest {
    /**
     * TestStubs.server is read before fetchLatest, and !! fails the test at construction if no
     * manifest comes back.
     */
    private val manifest = TestStubs.server.let { SelfUpdate.fetchLatest()!! }
    private val dir = Files.createTempDirectory("self-update").toFile()
    private val app = InstalledLauncher.MacAppBundle(File(dir, "Tick Gaming.app"), File(dir, "Tick Gaming.app/Contents/MacOS/Tick Gaming"))

    /**
     * Downloaded installers are found by their launcher- prefix in the cache folder, and a missing
     * folder counts as empty.
     */
    private fun installers() = LauncherPaths.cacheRoot.listFiles().orEmpty().filter { it.name.startsWith("launcher-") }

    @Test
    fun `a newer release is offered but a plain JVM can't apply it`() {
        assertTrue(SelfUpdate.isUpdateAvailable(manifest))
        assertIs<SelfUpdater.Outcome.Unsupported>(SelfUpdater.update(manifest) {})
    }

    @Test
    fun `a wrong checksum fails and leaves no installer`() {
        // Sixty-four f characters form a well-formed hex SHA-256 that differs from the stub
        // build's digest, so only the checksum step can reject it.
        val damaged = manifest.copy(artifacts = manifest.artifacts.mapValues { it.value.copy(sha256 = "f".repeat(64)) })
        assertIs<SelfUpdater.Outcome.Failed>(SelfUpdater.update(damaged, target = app) {})
        assertTrue(installers().isEmpty())
    }

    @Test
    fun `a verified build is handed to the update helper`() {
        // Starts true and waits for it to finish, giving the pid of a process that has already
        // exited.
        val exited = ProcessBuilder("true").start().also { it.waitFor() }.pid()
        val log = File(dir, "self-update.log")
        val progress = mutableListOf<SelfUpdater.Progress>()
        assertEquals(SelfUpdater.Outcome.Restarting, SelfUpdater.update(manifest, app, exited, log) { progress += it })
        // Only the last two progress steps are fixed; the steps before them are not checked.
        assertEquals(listOf(SelfUpdater.Progress.Verifying, SelfUpdater.Progress.Restarting), progress.takeLast(2))
        val deadline = System.currentTimeMillis() + 10_000
        // The helper runs apart from the test, so its log is polled every 100 ms for up to 10
        // seconds until it mentions relaunching.
        while (!(log.exists() && "relaunching" in log.readText()) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertContains(log.readText(), "waiting for launcher pid $exited to exit")
    }
}
