/*
 * Runs the whole App composable against the stub server and walks the catalog-to-product
 * navigation. A click on a TankX card opens its page, and both the back link and a Backspace key
 * event return to the catalog. The test passes one WindowKeyHandler to App and uses that same
 * handler to deliver the key. Each page switch is asynchronous, so waitUntil polls for it for at
 * most five seconds.
 */
package com.gardeto.launcher.ui

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.gardeto.launcher.App
import com.gardeto.launcher.LaunchRequest
import com.gardeto.launcher.TestStubs
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class LauncherScreenTest {
    @Test
    fun `a card opens its product page, and the back link or Backspace returns to the catalog`() = runComposeUiTest {
        // The value is unused. The property is read before setContent so that whatever it sets up
        // is in place when App first loads.
        TestStubs.server
        val windowKeys = WindowKeyHandler()
        setContent { App(LaunchRequest(null), onExitRequest = {}, windowKeys = windowKeys) }

        onNodeWithText("Slow Tick").assertExists()
        // onFirst is used because the text TankX can match more than one node on the catalog.
        onAllNodesWithText("TankX").onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("← Back to catalog").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("HIGHLIGHTS").assertExists()

        onNodeWithText("← Back to catalog").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("← Back to catalog").fetchSemanticsNodes().isEmpty() }
        // A count of exactly one checks that the catalog is back and shows Slow Tick a single
        // time.
        onAllNodesWithText("Slow Tick").assertCountEquals(1)

        onAllNodesWithText("TankX").onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("← Back to catalog").fetchSemanticsNodes().isNotEmpty() }
        // Backspace as the window hands it on (Main's onKeyEvent goes to the same handler).
        runOnIdle { windowKeys.handle(KeyEvent(Key.Backspace, KeyEventType.KeyDown)) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("← Back to catalog").fetchSemanticsNodes().isEmpty() }
    }
}
