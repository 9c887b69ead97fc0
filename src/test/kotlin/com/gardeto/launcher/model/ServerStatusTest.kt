/*
 * Pins the text ServerStatus.headline builds for each server state and message. The default time
 * zone is forced to UTC before each test and put back after it, so the return time renders the
 * same on any machine.
 */
package com.gardeto.launcher.model

import java.util.TimeZone
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ServerStatusTest {
    /**
     * Captured when the test instance is built, before utc runs, so restore can put the machine's
     * own zone back.
     */
    private val zone = TimeZone.getDefault()

    @BeforeTest
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @AfterTest
    fun restore() = TimeZone.setDefault(zone)

    private fun status(state: ServerState, message: String? = null, back: String? = null) =
        ServerStatus(productId = "tankx", state = state, message = message, expectedBackAt = back, updatedAt = "2026-12-01T00:00:00Z")

    @Test
    fun `headline prefers the maintainer message and adds the return time`() {
        // 15:05:00Z shows as 3:05 PM UTC only because utc set the default zone; the maintainer
        // message comes first and the return time follows it.
        assertEquals("Patch day. Back around 3:05 PM UTC.", status(ServerState.MAINTENANCE, "Patch day.", "2026-12-01T15:05:00Z").headline("TankX"))
        // A message of only spaces counts as no message, so the generic sentence with the product
        // name is used.
        assertEquals("TankX servers are offline.", status(ServerState.OFFLINE, "   ").headline("TankX"))
        assertEquals("TankX servers are having issues. Some features may not work.", status(ServerState.DEGRADED).headline("TankX"))
    }

    @Test
    fun `headline drops the return time when online or unreadable`() {
        assertEquals("TankX servers are online.", status(ServerState.ONLINE, back = "2026-12-01T15:05:00Z").headline("TankX"))
        // A return time that doesn't parse, such as soon, is dropped instead of breaking the
        // headline.
        assertEquals("TankX servers are updating.", status(ServerState.MAINTENANCE, back = "soon").headline("TankX"))
    }
}
