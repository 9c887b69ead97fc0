package com.gardeto.launcher.ui

import com.gardeto.launcher.install.GameLauncher
import com.gardeto.launcher.install.SessionHandoff
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.storage.InstalledVersionStore

/**
 * Resolve where the game is installed and run it, passing the session
 * handoff port if there is one, and wait until it exits. Any failure is
 * returned as a failed [Result].
 */
internal suspend fun playResult(
    product: Product,
    handoff: SessionHandoff?,
): Result<Int> = try {
    // A missing version record or launch target is turned into LaunchFailed, so the caller sees it
    // as a failed Result like any other launch error.
    val launchTarget = InstalledVersionStore.read(product.id)?.launchTarget
        ?: throw GameLauncher.LaunchFailed(
            "Installed files are missing — try reinstalling.",
        )
    // Without a handoff the game is started with no session port.
    val exitCode = GameLauncher.launchAndWait(product.id, launchTarget, handoff?.port)
    Result.success(exitCode)
} catch (e: Throwable) {
    // Catching Throwable also wraps cancellation, so callers must inspect the failure rather than
    // expect it to propagate.
    Result.failure(e)
}
