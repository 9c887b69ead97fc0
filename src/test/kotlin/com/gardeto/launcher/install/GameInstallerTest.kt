package com.gardeto.launcher.install

import androidx.compose.runtime.mutableStateOf
import com.gardeto.launcher.TestStubs
import com.gardeto.launcher.api.ManifestApi
import com.gardeto.launcher.model.SessionTokens
import com.gardeto.launcher.model.sampleCatalog
import com.gardeto.launcher.storage.GameUninstaller
import com.gardeto.launcher.storage.InstalledVersionStore
import com.gardeto.launcher.storage.LauncherPaths
import com.gardeto.launcher.ui.cancelInstall
import com.gardeto.launcher.ui.playResult
import com.gardeto.launcher.ui.startInstall
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

class GameInstallerTest {
    private val manifest = TestStubs.server.let { ManifestApi.fetch(sampleCatalog.first().manifestUrl!!)!! }
    private val artifact = manifest.artifacts.getValue("linux")

    private fun leftovers(productId: String) =
        LauncherPaths.cacheRoot.listFiles().orEmpty().filter { it.name.startsWith("$productId-") }

    @Test
    fun `installs TankX, plays it with the session handed over and uninstalls it`() {
        val progress = mutableListOf<GameInstaller.Progress>()
        val outcome = GameInstaller.install("tankx", manifest, { false }, null) { progress += it }

        assertEquals(GameInstaller.Outcome.Success, outcome)
        assertEquals(GameInstaller.Progress.Downloading(artifact.sizeBytes, artifact.sizeBytes), progress.last { it is GameInstaller.Progress.Downloading })
        assertEquals(listOf(GameInstaller.Progress.Verifying, GameInstaller.Progress.Installing), progress.takeLast(2))
        val installed = InstalledVersionStore.read("tankx")!!
        assertEquals("1.0.0" to "TankX/bin/TankX", installed.version to installed.launchTarget)
        assertEquals(artifact.sha256, installed.artifactSha256)
        assertTrue(LauncherPaths.gameDir("tankx").resolve("TankX/lib/TankX.png").isFile)
        assertTrue(leftovers("tankx").isEmpty())

        val handoff = SessionHandoff.start(SessionTokens("access 1", "refresh-1", 1_900_000_000))
        val exitCode = runBlocking { playResult(sampleCatalog.first(), handoff) }
        handoff.close()
        assertEquals(0, exitCode.getOrThrow())
        assertContains(
            LauncherPaths.logsDir.resolve("tankx.log").readText(),
            "session from launcher: access_token=access+1&refresh_token=refresh-1&expires_at=1900000000",
        )

        val reports = mutableListOf<Pair<Int, Int>>()
        GameUninstaller.uninstall("tankx", null) { done, total -> reports += done to total }
        assertFalse(File(System.getenv("XDG_DATA_HOME"), "GardeTo/Games/tankx").exists())
        assertEquals(reports.last().second, reports.last().first)
    }

    @Test
    fun `a second install tap before the first progress starts no second install`() = runBlocking {
        val flags = mutableMapOf<String, AtomicBoolean>()
        val gameOps = mutableStateOf<Map<String, GameOpState>>(emptyMap())
        // Neither launched install runs before this block suspends, as no progress has come yet.
        repeat(2) {
            startInstall(flags, this, gameOps, mutableStateOf(emptyMap()), mutableStateOf(0), mutableStateOf(null), sampleCatalog.first(), manifest)
        }
        assertEquals(1, coroutineContext.job.children.count())
        cancelInstall(flags, "tankx")
    }

    @Test
    fun `a cancelled download ends Cancelled and leaves nothing behind`() {
        var cancel = false
        val outcome = GameInstaller.install("cancelled", manifest, { cancel }, null) { p ->
            if (p is GameInstaller.Progress.Downloading && p.bytesRead > 0) cancel = true
        }
        assertEquals(GameInstaller.Outcome.Cancelled, outcome)
        assertTrue(leftovers("cancelled").isEmpty())
        assertNull(InstalledVersionStore.read("cancelled"))
    }

    @Test
    fun `a wrong checksum fails and records no version`() {
        val damaged = manifest.copy(artifacts = mapOf("linux" to artifact.copy(sha256 = "0".repeat(64))))
        val outcome = assertIs<GameInstaller.Outcome.Failed>(GameInstaller.install("damaged", damaged, { false }, null) {})
        assertContains(outcome.message, "checksum")
        assertNull(InstalledVersionStore.read("damaged"))
        assertTrue(leftovers("damaged").isEmpty())
    }

    @Test
    fun `a platform without a build or a missing install fails with a message`() {
        val outcome = GameInstaller.install("elsewhere", manifest.copy(artifacts = emptyMap()), { false }, null) {}
        assertIs<GameInstaller.Outcome.Failed>(outcome)
        val played = runBlocking { playResult(sampleCatalog.first { it.id == "lore" }, null) }
        assertIs<GameLauncher.LaunchFailed>(played.exceptionOrNull())
    }
}
