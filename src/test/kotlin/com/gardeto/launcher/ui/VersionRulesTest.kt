/*
 * Pins the version rules. It checks which VersionStatus compareVersion returns for an installed
 * and a remote release, the caption statusCaption gives each status, and the button label
 * actionLabel gives it. It also checks how formatBytes renders sizes.
 */
package com.gardeto.launcher.ui

import com.gardeto.launcher.model.InstalledVersion
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.model.actionLabel
import com.gardeto.launcher.model.compareVersion
import kotlin.test.Test
import kotlin.test.assertEquals

class VersionRulesTest {
    /**
     * Only the version and channel vary, and the other fields are fixed filler for these checks.
     */
    private fun installed(version: String, channel: String = "stable") =
        InstalledVersion("tankx", version, channel, "2026-01-01T00:00:00Z", "ab", "TankX/bin/TankX")

    private fun remote(version: String, channel: String = "stable") = ReleaseManifest("tankx", version, channel)

    @Test
    fun `compareVersion picks the status, its caption and its button`() {
        // Equal versions give Play, a newer remote gives Update, and nothing installed gives
        // Install, with or without a remote release. An installed product with no remote release
        // can only be uninstalled.
        val cases = listOf(
            compareVersion(installed("1.0.0"), remote("1.0.0")) to ("INSTALLED" to "Play"),
            compareVersion(installed("1.0.0"), remote("1.1.0")) to ("UPDATE AVAILABLE" to "Update"),
            compareVersion(null, remote("1.0.0")) to ("AVAILABLE NOW" to "Install"),
            compareVersion(null, null) to ("AVAILABLE NOW" to "Install"),
            compareVersion(installed("1.0.0"), null) to ("UNAVAILABLE" to "Uninstall"),
        )
        cases.forEach { (status, expected) -> assertEquals(expected, statusCaption(status) to status.actionLabel) }
        // A null status is captioned IN DEVELOPMENT.
        assertEquals("IN DEVELOPMENT", statusCaption(null))
    }

    @Test
    fun `a channel change is an update even at the same version`() {
        // The installed build is on beta and the remote on stable, both at 1.0.0. The channel
        // difference alone yields UpdateAvailable, carrying 1.0.0 twice.
        assertEquals(
            VersionStatus.UpdateAvailable("1.0.0", "1.0.0"),
            compareVersion(installed("1.0.0", "beta"), remote("1.0.0")),
        )
    }

    @Test
    fun `formatBytes scales by 1024 and drops trailing zeros`() {
        // 1536 is 1.5 × 1024, so 1.5kb. 2,097,152 is exactly 2 × 1024², so 2mb with no .0.
        // 1,300,000,000 / 1024³ is about 1.2107, so 1.21gb. Negative sizes stay in bytes.
        assertEquals(
            listOf("0b", "1023b", "1.5kb", "2mb", "1.21gb", "-5b"),
            listOf(0L, 1023L, 1536L, 2_097_152L, 1_300_000_000L, -5L).map(::formatBytes),
        )
    }
}
