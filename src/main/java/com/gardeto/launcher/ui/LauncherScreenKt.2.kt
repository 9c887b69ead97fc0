package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

import com.gardeto.launcher.auth.NativeSignIn
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.auth.SignInMode
import com.gardeto.launcher.install.currentPlatformKey
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.storage.SessionStore

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun startSignIn(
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
            refreshProfile(scope, sessionManager, accessToken, loggedIn, profile)
        }
    }
}

/**
 * Open the latest launcher download for the current platform in the system browser.
 * Best-effort — any failure is ignored.
 */
fun openLauncherDownloadInBrowser() {
    try {
        Desktop.getDesktop().browse(
            URI("https://vendor.example/downloads/latest?platform=${currentPlatformKey()}"),
        )
    } catch (_: Throwable) {
        // Failures are deliberately ignored.
    }
}

/**
 * Bounds are taken relative to the root, so they share one coordinate space with bounds captured
 * on other pages.
 */
private fun onContentBoundsChanged(contentBounds: MutableState<Rect?>): (LayoutCoordinates) -> Unit = { contentBounds.value = it.boundsInRoot() }

private fun applyMorphAlpha(morphProgress: Animatable<Float, *>, morph: MutableState<Morph?>, page: MutableState<LauncherPage>): GraphicsLayerScope.() -> Unit = {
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
private fun handleVersionStatus(status: VersionStatus?, product: Product, manifests: MutableState<Map<String, ReleaseManifest>>, cancelFlags: Map<String, AtomicBoolean>, scope: CoroutineScope, gameOps: MutableState<Map<String, GameOp>>, gameOpErrors: MutableState<Map<String, String>>, installedRefreshKey: MutableState<Int>, pendingPlay: MutableState<Product?>, sessionManager: SessionManager, sessionStore: SessionStore) {
    if (status != null) {
        onCardAction(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, sessionManager, sessionStore, product, status, manifests.value[product.id])
    }
}

private fun cancelInstallAction(product: Product, cancelFlags: Map<String, AtomicBoolean>): () -> Unit = { cancelInstall(cancelFlags, product.id) }

/**
 * Removing an absent id leaves the map unchanged, so dismissing twice is harmless.
 */
private fun dismissGameError(product: Product, gameOpErrors: MutableState<Map<String, String>>): () -> Unit = { gameOpErrors.value = gameOpErrors.value - product.id }

private fun onProductErrorDismissed(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

private fun onProductErrorCleared(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

private fun onProductErrorReset(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

// Forwards a recent card's tap, with the card's bounds, to onOpen
private fun onRecentOpen(onOpen: (Product, Rect) -> Unit, product: Product): (Rect) -> Unit = { bounds -> onOpen(product, bounds) }
