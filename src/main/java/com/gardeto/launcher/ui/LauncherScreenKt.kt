package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.install.GameInstaller
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.install.SessionHandoff
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.storage.SessionStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun startInstall(
    cancelFlags: MutableMap<String, AtomicBoolean>,
    scope: CoroutineScope,
    gameOps: MutableState<Map<String, GameOpState>>,
    gameOpErrors: MutableState<Map<String, String>>,
    installedRefreshKey: MutableState<Int>,
    pendingPlay: MutableState<String?>,
    product: Product,
    manifest: ReleaseManifest,
) {
    // One operation per product at a time: a second tap while an install or launch is running for
    // the same id is ignored.
    if (gameOps.value.containsKey(product.id)) {
        return
    }
    gameOpErrors.value = gameOpErrors.value - product.id
    val cancel: AtomicBoolean = AtomicBoolean(false)
    // A repeat install for the same id replaces the old flag; cancelInstall only reaches the flag
    // of the current run.
    cancelFlags.put(product.id, cancel)
    scope.launch {
        val outcome = withContext(Dispatchers.IO) {
            GameInstaller.install(product, manifest, cancel) { state ->
                gameOps.value = gameOps.value + (product.id to state)
            }
        }
        // Flag and op entry are dropped before the outcome is handled, so the card is idle again
        // whatever the result and a later install gets a new flag.
        cancelFlags.remove(product.id)
        gameOps.value = gameOps.value - product.id
        when (outcome) {
            is GameInstaller.Outcome.Success -> {
                refreshInstalled(installedRefreshKey)
            }
            is GameInstaller.Outcome.Cancelled -> {
                // A cancelled or failed install clears any queued play request so the game does
                // not start afterwards.
                pendingPlay.value = null
            }
            is GameInstaller.Outcome.Failed -> {
                pendingPlay.value = null
                gameOpErrors.value = gameOpErrors.value + (product.id to outcome.message)
            }
        }
    }
}

private fun cancelInstall(cancelFlags: Map<String, AtomicBoolean>, productId: String) {
    // Sets the flag only; the installer checks it and ends with a Cancelled outcome. An unknown id
    // is a no-op.
    cancelFlags.get(productId)?.set(true)
}

private fun startPlay(
    scope: CoroutineScope,
    gameOps: MutableState<Map<String, GameOpState>>,
    gameOpErrors: MutableState<Map<String, String>>,
    sessionManager: SessionManager,
    sessionStore: SessionStore,
    product: Product,
) {
    if (gameOps.value.containsKey(product.id)) {
        return
    }
    gameOpErrors.value = gameOpErrors.value - product.id
    // Marked Playing before the coroutine starts so the guard above blocks a double launch at
    // once.
    gameOps.value = gameOps.value + (product.id to GameOpState.Playing)
    scope.launch {
        // Only hand the session to the game when a fresh access token could be obtained.
        val tokens = if (sessionManager.freshAccessToken() != null) sessionStore.read() else null
        val handoff = tokens?.let { SessionHandoff.start(it) }
        val result = withContext(Dispatchers.IO) {
            runCatching { GameInstaller.launch(product, handoff) }
        }
        // Closed after launch returns or throws, since runCatching keeps the failure in result.
        handoff?.close()
        // The op entry is cleared only after the handoff is closed, so a new play cannot start
        // while the previous session handoff is still open.
        gameOps.value = gameOps.value - product.id
        result.exceptionOrNull()?.let { error ->
            gameOpErrors.value = gameOpErrors.value +
                (product.id to (error.message ?: "Couldn't launch ${product.name}."))
        }
    }
}

private fun closeProduct(
    scope: CoroutineScope,
    morph: MutableState<Morph?>,
    productOrigin: MutableState<Rect?>,
    page: MutableState<LauncherPage>,
    morphProgress: Animatable<Float, AnimationVector1D>,
) {
    // A collapse already running owns page and origin; starting another would snap progress back
    // to 1.
    if (morph.value != null) {
        return
    }
    val origin: Rect? = productOrigin.value
    // Without a recorded card origin there is nothing to morph back to, so Home is shown directly.
    if (origin == null || page.value !is LauncherPage.Product) {
        page.value = LauncherPage.Home
        return
    }
    morph.value = Morph(origin)
    scope.launch {
        morphProgress.snapTo(1f)
        morphProgress.animateTo(0f, tween(durationMillis = 480, easing = FastOutSlowInEasing)) {
            // Show Home once the collapse is halfway done.
            if (value <= 0.5f && page.value != LauncherPage.Home) {
                page.value = LauncherPage.Home
            }
        }
        // Set again after the animation in case it was cancelled before reaching 0.5.
        page.value = LauncherPage.Home
        productOrigin.value = null
        morph.value = null
    }
}

private fun onCardAction(
    cancelFlags: MutableMap<String, AtomicBoolean>,
    scope: CoroutineScope,
    gameOps: MutableState<Map<String, GameOpState>>,
    gameOpErrors: MutableState<Map<String, String>>,
    installedRefreshKey: MutableState<Int>,
    pendingPlay: MutableState<String?>,
    sessionManager: SessionManager,
    sessionStore: SessionStore,
    product: Product,
    status: VersionStatus,
    manifest: ReleaseManifest?,
) {
    when (status) {
        is VersionStatus.InstallRequired -> {
            // No manifest means nothing to install, so the tap does nothing.
            manifest?.let { it ->
                startInstall(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, product, it)
            }
        }
        is VersionStatus.UpdateAvailable -> {
            manifest?.let { it ->
                startInstall(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, product, it)
            }
        }
        is VersionStatus.ReadyToLaunch -> {
            startPlay(scope, gameOps, gameOpErrors, sessionManager, sessionStore, product)
        }
        is VersionStatus.UnknownDisabled -> {
            // Nothing to do for this status.
        }
    }
}
