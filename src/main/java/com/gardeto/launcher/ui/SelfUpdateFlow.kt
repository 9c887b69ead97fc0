package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.update.SelfUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Download+install a launcher self-update, then exit for the new binary. */
internal suspend fun runSelfUpdate(
    onExitRequest: () -> Unit,
    manifest: ReleaseManifest,
    selfUpdateProgress: MutableState<SelfUpdater.Progress?>,
    selfUpdateError: MutableState<String?>,
) {
    // The update runs on the IO dispatcher, reporting progress into the screen state.
    val outcome = withContext(Dispatchers.IO) {
        SelfUpdater.update(manifest) { p -> selfUpdateProgress.value = p }
    }
    // Progress is cleared on both non-restart paths so the screen stops showing the update bar.
    when (outcome) {
        is SelfUpdater.Outcome.Restarting -> {
            // Applied → exit after a short pause.
            delay(700)
            // The short pause gives the screen a moment to show completion before the process
            // exits.
            onExitRequest()
        }
        is SelfUpdater.Outcome.Unsupported -> {
            // Nothing to apply from here: send the user to the launcher's
            // download page instead.
            selfUpdateProgress.value = null
            openLauncherDownloadInBrowser()
        }
        is SelfUpdater.Outcome.Failed -> {
            selfUpdateProgress.value = null
            // Only Failed sets the error text; Unsupported leaves it unchanged.
            selfUpdateError.value = outcome.message
        }
    }
}
