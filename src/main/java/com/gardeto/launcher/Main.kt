/*
 * Starts the desktop launcher by turning an optional "--play" argument into a LaunchRequest and
 * opening one window. The window sends its key events to a shared WindowKeyHandler and passes that
 * handler, the request and the exit callback to App. Its macOS title bar is made transparent, and
 * the background is recolored whenever the resolved theme changes.
 */
package com.gardeto.launcher

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import com.gardeto.launcher.theme.resolvedDarkTheme
import com.gardeto.launcher.ui.WindowKeyHandler
import javax.imageio.ImageIO

/**
 * Window background colors shown behind the transparent macOS title bar.
 */
val LightTitleBar = java.awt.Color(250, 247, 242)
val DarkTitleBar = java.awt.Color(20, 23, 31)

// Window icon from the bundled resource; null when the resource is missing or unreadable.
private val appIcon: BitmapPainter? = object {}.javaClass.getResourceAsStream("/icon.png")
    ?.use { ImageIO.read(it) }
    ?.toComposeImageBitmap()
    ?.let { BitmapPainter(it) }

fun main(args: Array<String>) = application {
    val idx = args.indexOf("--play")
    // The token after "--play" counts only when it is non-blank and not another flag, so "--play
    // --x" yields null, as does a trailing "--play".
    val deepLink = if (idx >= 0) args.getOrNull(idx + 1)?.takeIf { it.isNotBlank() && !it.startsWith("--") } else null
    val deepLinkArgs = LaunchRequest(deepLink)
    val windowState = rememberWindowState(width = 1040.dp, height = 720.dp)
    // remember keeps one handler across recompositions, so onKeyEvent and App share the same
    // instance.
    val keyHandler = remember { WindowKeyHandler() }
    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "Tick Gaming",
        icon = appIcon,
        // Window-level key events go to the shared key handler.
        onKeyEvent = keyHandler::handle,
    ) {
        val dark = resolvedDarkTheme()
        // Keyed on dark, so the properties and background are reapplied whenever the theme flips.
        LaunchedEffect(dark) {
            window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
            window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
            window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
            window.background = if (dark) DarkTitleBar else LightTitleBar
        }
        App(deepLinkArgs, ::exitApplication, keyHandler)
    }
}
