/*
 * Builds the launcher's root UI: the theme wraps a server-status scope built from sampleCatalog,
 * and inside it a column stacks the platform banner above the launcher screen. The caller's launch
 * request, exit callback and window key handler pass unchanged to the launcher screen.
 */
package com.gardeto.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.gardeto.launcher.model.sampleCatalog
import com.gardeto.launcher.status.ProvideServerStatuses
import com.gardeto.launcher.theme.GardeToTheme
import com.gardeto.launcher.ui.LauncherScreen
import com.gardeto.launcher.ui.PlatformStatusBanner
import com.gardeto.launcher.ui.WindowKeyHandler
import kotlin.system.exitProcess

/**
 * Root composable of the launcher: status banner on top, launcher screen filling the rest.
 */
@Composable
fun App(
    launchRequest: LaunchRequest = LaunchRequest(null),
    onExitRequest: () -> Unit = { exitProcess(0) },
    windowKeys: WindowKeyHandler? = null,
) {
    GardeToTheme {
        // Wrapping the whole column puts the banner and the launcher screen in the same status
        // scope.
        ProvideServerStatuses(sampleCatalog) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PlatformStatusBanner()
                // weight(1f) gives this box all height left after the banner, so an 800px window
                // with a 40px banner leaves 760px for the screen.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // With the default onExitRequest, exiting calls exitProcess(0), which ends the
                    // whole process.
                    LauncherScreen(
                        launchRequest = launchRequest,
                        onExitRequest = onExitRequest,
                        windowKeys = windowKeys,
                    )
                }
            }
        }
    }
}
