package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.install.GameInstaller
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ReleaseManifest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Run the install and stash progress in the screen state. The install polls
 * `cancelFlag` to find out whether it should stop.
 */
internal suspend fun installOutcome(
    product: Product,
    manifest: ReleaseManifest,
    cancelFlag: AtomicBoolean,
    gameOps: MutableState<Map<String, GameOpState>>,
): GameInstaller.Outcome =
    GameInstaller.install(product.id, manifest, { cancelFlag.get() }, product.name) { p ->
        gameOps.value = gameOps.value + (product.id to GameOpState.Installing(p))
    }
