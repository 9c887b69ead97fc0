package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import com.gardeto.launcher.auth.NativeSignIn
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.auth.SignInMode
import com.gardeto.launcher.auth.openInBrowser
import com.gardeto.launcher.install.GameInstaller
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.install.SessionHandoff
import com.gardeto.launcher.install.currentPlatformKey
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.model.compareVersion
import com.gardeto.launcher.storage.InstalledVersionStore
import com.gardeto.launcher.storage.SessionStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun startInstall(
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
    // Marked busy before the coroutine starts, so the guard above blocks a second install at once.
    gameOps.value = gameOps.value + (product.id to GameOpState.Installing(GameInstaller.Progress.Installing))
    scope.launch {
        val outcome = withContext(Dispatchers.IO) {
            installOutcome(product, manifest, cancel, gameOps)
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

internal fun cancelInstall(cancelFlags: Map<String, AtomicBoolean>, productId: String) {
    // Sets the flag only; the installer checks it and ends with a Cancelled outcome. An unknown id
    // is a no-op.
    cancelFlags.get(productId)?.set(true)
}

internal fun startPlay(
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
        val result = withContext(Dispatchers.IO) { playResult(product, handoff) }
        // Closed after launch returns or throws, since playResult keeps the failure in result.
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

internal fun closeProduct(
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

internal fun onCardAction(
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
        is VersionStatus.NotInstalled -> {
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
        is VersionStatus.UpToDate -> {
            startPlay(scope, gameOps, gameOpErrors, sessionManager, sessionStore, product)
        }
        is VersionStatus.Unpublished -> {
            // Nothing to do for this status.
        }
    }
}

internal fun startSignIn(
    scope: CoroutineScope,
    signingIn: MutableState<Boolean>,
    sessionStore: SessionStore,
    loggedIn: MutableState<Boolean>,
    sessionManager: SessionManager,
    accessToken: MutableState<String?>,
    profile: MutableState<Profile?>,
    mode: SignInMode,
) {
    // The guard and the flag set below run before the coroutine starts, so a second tap during the
    // same sign-in returns at once instead of opening another flow.
    if (signingIn.value) return // a sign-in is already in progress
    signingIn.value = true
    scope.launch {
        val tokens = NativeSignIn.signIn(mode)
        // The flag is cleared before the null check, so a cancelled or failed sign-in (null
        // tokens) still lets the user try again.
        signingIn.value = false
        if (tokens != null) {
            // Tokens are stored before the logged-in state flips and the profile refresh starts,
            // so the refresh can read a session that is already saved.
            sessionStore.write(tokens)
            loggedIn.value = true
            refreshProfile(sessionManager, accessToken, loggedIn, profile)
        }
    }
}

/**
 * Open the latest launcher download for the current platform in the system browser.
 * Best-effort — any failure is ignored.
 */
fun openLauncherDownloadInBrowser() {
    try {
        openInBrowser("https://vendor.example/downloads/latest?platform=${currentPlatformKey()}")
    } catch (_: Throwable) {
        // Failures are deliberately ignored.
    }
}

/**
 * Bounds are taken relative to the root, so they share one coordinate space with bounds captured
 * on other pages.
 */
internal fun onContentBoundsChanged(contentBounds: MutableState<Rect?>): (LayoutCoordinates) -> Unit = { contentBounds.value = it.boundsInRoot() }

internal fun applyMorphAlpha(morphProgress: Animatable<Float, *>, morph: MutableState<Morph?>, page: MutableState<LauncherPage>): GraphicsLayerScope.() -> Unit = {
    alpha =
        when {
            // With no morph running the page is fully opaque; during a morph the product page
            // fades by the destination curve and every other page by the origin curve.
            morph.value == null -> 1f
            page.value is LauncherPage.Product -> PageMorph.destinationAlpha(morphProgress.value)
            else -> PageMorph.originAlpha(morphProgress.value)
        }
}

/**
 * Runs the card action only for a known status; a null status does nothing. The product's manifest
 * is looked up by id and may be null when none has been loaded.
 */
internal fun handleVersionStatus(status: VersionStatus?, product: Product, manifests: MutableState<Map<String, ReleaseManifest>>, cancelFlags: MutableMap<String, AtomicBoolean>, scope: CoroutineScope, gameOps: MutableState<Map<String, GameOpState>>, gameOpErrors: MutableState<Map<String, String>>, installedRefreshKey: MutableState<Int>, pendingPlay: MutableState<String?>, sessionManager: SessionManager, sessionStore: SessionStore) {
    if (status != null) {
        onCardAction(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, sessionManager, sessionStore, product, status, manifests.value[product.id])
    }
}

internal fun cancelInstallAction(product: Product, cancelFlags: Map<String, AtomicBoolean>): () -> Unit = { cancelInstall(cancelFlags, product.id) }

/**
 * Removing an absent id leaves the map unchanged, so dismissing twice is harmless.
 */
internal fun dismissGameError(product: Product, gameOpErrors: MutableState<Map<String, String>>): () -> Unit = { gameOpErrors.value = gameOpErrors.value - product.id }

internal fun onProductErrorDismissed(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

internal fun onProductErrorCleared(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

internal fun onProductErrorReset(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

// Forwards a recent card's tap, with the card's bounds, to onOpen
internal fun onRecentOpen(onOpen: (Product, Rect) -> Unit, product: Product): (Rect) -> Unit = { bounds -> onOpen(product, bounds) }

/**
 * The product's version status from its installed record and its manifest (absent when the id is
 * not in the map); null for a product that is not available.
 */
@Composable
internal fun statusFor(
    product: Product,
    manifests: Map<String, ReleaseManifest>,
): VersionStatus? {
    if (!product.available) return null
    return compareVersion(InstalledVersionStore.read(product.id), manifests[product.id])
}

/** Bumping the key makes every card recompute its installed state. */
internal fun refreshInstalled(installedRefreshKey: MutableState<Int>) {
    installedRefreshKey.value += 1
}
