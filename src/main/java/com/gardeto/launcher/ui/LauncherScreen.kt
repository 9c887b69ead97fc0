/*
 * Runs the launcher's single Compose screen and the top-level helpers that change its state.
 * LauncherScreen creates every state holder with remember and passes the MutableState references
 * into plain internal functions such as startInstall, startPlay, startSignIn and closeProduct,
 * which launch coroutines on the screen's scope and write their results back. Running game
 * operations and their errors are kept per product id in immutable maps that are replaced on each
 * change, so Compose sees a new value. installedRefreshKey is a counter bumped after an install or
 * uninstall; it keys the remembered installed-version reads and the --play effect. Opening and
 * closing a product page run through one Morph state and one Animatable, which the alpha layer and
 * the overlay both read.
 */
package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.LaunchRequest
import com.gardeto.launcher.auth.NativeSignIn
import com.gardeto.launcher.auth.SessionManager
import com.gardeto.launcher.auth.SignInMode
import com.gardeto.launcher.auth.openInBrowser
import com.gardeto.launcher.install.GameInstaller
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.install.SessionHandoff
import com.gardeto.launcher.install.currentPlatformKey
import com.gardeto.launcher.model.GameCategory
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.model.compareVersion
import com.gardeto.launcher.model.sampleCatalog
import com.gardeto.launcher.model.siteUrl
import com.gardeto.launcher.storage.InstalledVersionStore
import com.gardeto.launcher.storage.SessionStore
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette
import com.gardeto.launcher.update.SelfUpdate
import com.gardeto.launcher.update.SelfUpdater
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Formats the retry time in the local zone; falls back to the ISO form if formatting fails.
internal fun formatRetryAt(instant: Instant): String =
    runCatching {
        // The pattern prints an hour without a leading zero, minutes, the AM/PM marker and the
        // short zone name, so 15:05 becomes something like "3:05 PM" plus the zone; runCatching
        // turns any formatting exception into the Instant's ISO string.
        instant.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("h:mm a zzz"))
    }.getOrDefault(instant.toString())

/**
 * The launcher's one screen: the top bar over Home (hero, recents, category grid), a product page
 * or About. It holds the screen's state and hands it to the helpers that act on it.
 */
@Composable
fun LauncherScreen(
    launchRequest: LaunchRequest,
    onExitRequest: () -> Unit,
    windowKeys: WindowKeyHandler?,
) {
    // Read once per composition and used only for the screen background.
    val palette = tickPalette
    // Coroutines launched by every helper below use this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The manager is the screen's session store: it keeps the session for the run and writes
    // through to the OS store.
    val sessionManager = remember { SessionManager(SessionStore.forCurrentOs()) }
    // The same object seen as a SessionStore: startSignIn writes tokens through it and startPlay
    // reads them back.
    val sessionStore: SessionStore = sessionManager

    // Set from a stored session at start or after a sign-in that returns tokens, and cleared by
    // log out.
    val loggedIn = remember { mutableStateOf(false) }
    // Guards startSignIn against a second concurrent sign-in and drives the busy state of the
    // sign-in buttons.
    val signingIn = remember { mutableStateOf(false) }
    val accessToken = remember { mutableStateOf<String?>(null) }
    val profile = remember { mutableStateOf<Profile?>(null) }
    val settingsOpen = remember { mutableStateOf(false) }
    val savingSettings = remember { mutableStateOf(false) }
    val settingsError = remember { mutableStateOf<String?>(null) }
    val avatarBusy = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf<String?>(null) }

    // The page shown in the content area, Home at start.
    val page = remember { mutableStateOf<LauncherPage>(LauncherPage.Home) }
    // Root-coordinate bounds of the card that opened the product page, kept so closeProduct can
    // collapse back to the same card; cleared when the close finishes.
    val productOrigin = remember { mutableStateOf<Rect?>(null) }
    // Non-null while an open or close transition runs; both openProductPage and closeProduct
    // return early while it is set, so it acts as a lock on page changes.
    val morph = remember { mutableStateOf<Morph?>(null) }
    // Shared progress of the page morph; closeProduct animates it from 1 back to 0.
    val morphProgress = remember { Animatable(0f) }
    // Root bounds of the content box, used to shift the overlay's origin into the box's own
    // coordinates.
    val contentBounds = remember { mutableStateOf<Rect?>(null) }

    // Release manifests keyed by product id; empty until the fetch below finishes, so every status
    // computed before that sees no manifest.
    val manifests = remember { mutableStateOf<Map<String, ReleaseManifest>>(emptyMap()) }
    val manifestsLoaded = remember { mutableStateOf(false) }
    // Counter whose only job is to change; it is a remember key for installed-version reads and a
    // key of the --play effect.
    val installedRefreshKey = remember { mutableStateOf(0) }
    // A key present here means an install or a launch is running for that product; startInstall
    // and startPlay both refuse to start while it is present.
    val gameOps = remember { mutableStateOf<Map<String, GameOpState>>(emptyMap()) }
    // Last failure message per product id; an entry is removed when a new operation starts or the
    // user dismisses it.
    val gameOpErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // A plain map, not Compose state: adding or removing a flag never recomposes, and only the
    // running install and cancelInstall touch it.
    val cancelFlags = remember { mutableMapOf<String, AtomicBoolean>() }
    // Seeded from the launch request; the --play effect clears it once the request is done or has
    // failed.
    val pendingPlay = remember { mutableStateOf(launchRequest.playProductId) }

    val latestRelease = remember { mutableStateOf<ReleaseManifest?>(null) }
    // True from the start until the latest-release fetch returns, whatever it returns.
    val checkingForUpdate = remember { mutableStateOf(true) }
    val selfUpdateProgress = remember { mutableStateOf<SelfUpdater.Progress?>(null) }
    val selfUpdateError = remember { mutableStateOf<String?>(null) }

    // Binds onCardAction to this screen's state so cards only pass the product, status and
    // manifest.
    val cardAction: (Product, VersionStatus, ReleaseManifest?) -> Unit = { product, status, manifest ->
        onCardAction(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, sessionManager, sessionStore, product, status, manifest)
    }
    // Binds startSignIn to this screen's state; used by both the top bar and the signed-out hero.
    val signIn = { mode: SignInMode ->
        startSignIn(scope, signingIn, sessionStore, loggedIn, sessionManager, accessToken, profile, mode)
    }

    // Runs once; the stored session is read off the main thread, and only a non-null result marks
    // the user as logged in before the profile is fetched.
    LaunchedEffect(Unit) {
        // A stored session signs in.
        if (withContext(Dispatchers.IO) { sessionManager.read() } != null) {
            loggedIn.value = true
            refreshProfile(sessionManager, accessToken, loggedIn, profile)
        }
    }
    // manifestsLoaded is set even when the fetch yields an empty map, so a pending --play can
    // still proceed or be dropped.
    LaunchedEffect(Unit) {
        manifests.value = withContext(Dispatchers.IO) { fetchManifests() }
        manifestsLoaded.value = true
    }
    // The result may be null; SelfUpdate.isUpdateAvailable and onUpdateClick both take the
    // nullable value.
    LaunchedEffect(Unit) {
        latestRelease.value = withContext(Dispatchers.IO) { fetchLatestRelease() }
        checkingForUpdate.value = false
    }
    // --play <id>: once the manifests are in, install or update the product if it needs it, then
    // play it. A successful install bumps the refresh key, which runs this again to play.
    LaunchedEffect(manifestsLoaded.value, pendingPlay.value, installedRefreshKey.value) {
        // No pending request, including after it has been cleared, ends the effect at once.
        val id = pendingPlay.value ?: return@LaunchedEffect
        if (!manifestsLoaded.value) return@LaunchedEffect
        // An unknown id or an unavailable product drops the request instead of leaving it pending.
        val product = sampleCatalog.firstOrNull { it.id == id && it.available }
        if (product == null) {
            pendingPlay.value = null
            return@LaunchedEffect
        }
        val manifest = manifests.value[id]
        // Reads the installed record directly rather than through statusFor, since statusFor is
        // composable and this runs in a coroutine.
        val status = compareVersion(InstalledVersionStore.read(id), manifest)
        // Playing now, or nothing to install: the request is done.
        if (status == VersionStatus.UpToDate || manifest == null) pendingPlay.value = null
        // Example: NotInstalled with a manifest keeps the request and starts an install; on
        // success the bumped key reruns this effect, status is now UpToDate, the request clears
        // and the game starts. A failed or cancelled install clears the request in startInstall.
        cardAction(product, status, manifest)
    }

    // Shared by back navigation, the Home button and every page's back action; it animates only
    // when leaving a product page.
    val closeProductPage = { closeProduct(scope, morph, productOrigin, page, morphProgress) }
    val openProductPage: (Product, Rect) -> Unit = { product, bounds ->
        // A morph already running owns the page; a second tap waits for it.
        if (morph.value == null) {
            // Stored before the morph starts so closeProduct can later collapse to these bounds.
            productOrigin.value = bounds
            morph.value = Morph(bounds)
            // openProduct is given the target page, the page state and the morph state, and runs
            // on the screen scope so it can animate the shared progress.
            scope.launch { openProduct(morphProgress, LauncherPage.Product(product), page, morph) }
        }
    }
    // Cards pass only the product id; the flag lookup happens at tap time.
    val cancel: (String) -> Unit = { id -> cancelInstall(cancelFlags, id) }
    // Enabled on any page other than Home, so back works from both a product page and About.
    val backNavigation = rememberBackNavigation(
        enabled = page.value != LauncherPage.Home,
        onBack = closeProductPage,
        windowKeys = windowKeys,
    )

    // The top bar takes its natural height and the content box below takes the remaining space.
    Column(Modifier.fillMaxSize().background(palette.paper)) {
        // Log out clears the stored session and resets the three login states; running game
        // operations are left as they are.
        TopBar(
            loggedIn = loggedIn.value,
            profile = profile.value,
            signingIn = signingIn.value,
            onLogIn = { signIn(SignInMode.LOG_IN) },
            onSignUp = { signIn(SignInMode.SIGN_UP) },
            onLogOut = {
                sessionManager.clear()
                loggedIn.value = false
                profile.value = null
                accessToken.value = null
            },
            onOpenSettings = { settingsOpen.value = true },
            onOpenAbout = { page.value = LauncherPage.About },
            onGoHome = closeProductPage,
            checkingForUpdate = checkingForUpdate.value,
            updateAvailable = SelfUpdate.isUpdateAvailable(latestRelease.value),
            updateProgress = selfUpdateProgress.value,
            onUpdateClick = {
                latestRelease.value?.let { release ->
                    scope.launch { runSelfUpdate(onExitRequest, release, selfUpdateProgress, selfUpdateError) }
                }
            },
        )
        // Reports the box's root bounds after every layout so the overlay can be placed relative
        // to it.
        Box(Modifier.weight(1f).fillMaxWidth().onGloballyPositioned(onContentBoundsChanged(contentBounds))) {
            // The morph alpha layer sits outside the scroll, so the whole scrolled page fades as
            // one piece.
            Column(
                Modifier.fillMaxSize()
                    .backNavigationInput(backNavigation)
                    .graphicsLayer(applyMorphAlpha(morphProgress, morph, page))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 32.dp, vertical = 28.dp),
            ) {
                // The subject is captured in current so the Product branch can read its product
                // without another state read.
                when (val current = page.value) {
                    LauncherPage.Home -> {
                        // The signed-out hero appears only on Home and only when nobody is logged
                        // in.
                        if (!loggedIn.value) {
                            SignedOutHero(
                                signingIn = signingIn.value,
                                onLogIn = { signIn(SignInMode.LOG_IN) },
                                onSignUp = { signIn(SignInMode.SIGN_UP) },
                            )
                            Spacer(Modifier.height(34.dp))
                        }
                        // Recomputed only when the refresh key changes; it lists available
                        // products that have an installed record, in catalog order.
                        val recents = remember(installedRefreshKey.value) {
                            sampleCatalog.filter { it.available && InstalledVersionStore.read(it.id) != null }
                        }
                        if (recents.isNotEmpty()) {
                            RecentsSection(
                                recents = recents,
                                manifests = manifests.value,
                                installedRefreshKey = installedRefreshKey.value,
                                gameOps = gameOps.value,
                                gameOpErrors = gameOpErrors.value,
                                onCardAction = cardAction,
                                onCancel = cancel,
                                onDismissError = onProductErrorDismissed(gameOpErrors),
                                onUninstalled = { refreshInstalled(installedRefreshKey) },
                                onOpen = openProductPage,
                            )
                            Spacer(Modifier.height(34.dp))
                        }
                        // Every category enum entry is passed, including categories with no
                        // products, which show a placeholder.
                        SideBySideCategories(
                            categories = GameCategory.entries,
                            manifests = manifests.value,
                            installedRefreshKey = installedRefreshKey.value,
                            gameOps = gameOps.value,
                            gameOpErrors = gameOpErrors.value,
                            onCardAction = cardAction,
                            onCancel = cancel,
                            onDismissError = onProductErrorDismissed(gameOpErrors),
                            onUninstalled = { refreshInstalled(installedRefreshKey) },
                            onOpen = openProductPage,
                        )
                    }
                    is LauncherPage.Product -> {
                        val product = current.product
                        // Recomputed on every recomposition; it reads the installed store
                        // directly.
                        val status = statusFor(product, manifests.value)
                        // Keyed by both product id and refresh key, so switching products or
                        // finishing an install re-reads the installed record.
                        val installed = remember(product.id, installedRefreshKey.value) {
                            InstalledVersionStore.read(product.id)
                        }
                        // onAction goes through handleVersionStatus, which reads the manifest at
                        // click time rather than the one captured at composition.
                        ProductPage(
                            product = product,
                            status = status,
                            manifest = manifests.value[product.id],
                            installed = installed,
                            opState = gameOps.value[product.id],
                            actionError = gameOpErrors.value[product.id],
                            onAction = {
                                handleVersionStatus(status, product, manifests, cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, sessionManager, sessionStore)
                            },
                            onCancel = cancelInstallAction(product, cancelFlags),
                            onDismissError = dismissGameError(product, gameOpErrors),
                            onOpenWebsite = { runCatching { openInBrowser(product.siteUrl) } },
                            onBack = closeProductPage,
                        )
                    }
                    // Since the page here is not a product page, closeProductPage switches
                    // straight to Home without a morph.
                    LauncherPage.About -> AboutScreen(onBack = closeProductPage)
                }
            }
            // The overlay is drawn over the content only while a morph is set.
            morph.value?.let { running ->
                // The card bounds are in root coordinates; the overlay draws in the content box.
                val offset = contentBounds.value?.topLeft ?: Offset.Zero
                // Example: a card at root (300, 400) with the content box's top-left at root (0,
                // 64) gives an overlay origin of (300, 336).
                PageMorphOverlay(origin = running.origin.translate(-offset), progress = { morphProgress.value })
            }
            // The progress is passed as a lambda so the indicator reads it without recomposing the
            // screen.
            BackSwipeIndicator(progress = { backNavigation.progress })
        }
    }

    // Save and avatar change both set their busy flags before launching, so the dialog shows busy
    // right away.
    if (settingsOpen.value) {
        SettingsDialog(
            profile = profile.value,
            accessToken = accessToken.value,
            saving = savingSettings.value,
            errorMessage = settingsError.value,
            avatarBusy = avatarBusy.value,
            avatarError = avatarError.value,
            onSaveProfile = { displayName, bio ->
                settingsError.value = null
                savingSettings.value = true
                scope.launch { saveSettings(sessionManager, displayName, bio, accessToken, settingsError, savingSettings, profile, settingsOpen) }
            },
            onChangeAvatar = {
                profile.value?.userId?.let { userId ->
                    avatarError.value = null
                    // Only reached when the profile has a user id; otherwise the avatar button
                    // does nothing.
                    avatarBusy.value = true
                    // changeAvatar receives the busy and error states and the profile, and is
                    // responsible for clearing busy and updating the profile.
                    scope.launch { changeAvatar(sessionManager, userId, accessToken, avatarError, avatarBusy, profile) }
                }
            },
            onOpenAccountInBrowser = { runCatching { openInBrowser("https://playhub.example/account") } },
            onDismiss = { settingsOpen.value = false },
        )
    }
    // The error is cleared before the browser opens, so the dialog closes even when opening the
    // browser fails.
    selfUpdateError.value?.let { message ->
        SelfUpdateErrorDialog(
            message = message,
            onDownloadInBrowser = {
                selfUpdateError.value = null
                openLauncherDownloadInBrowser()
            },
            onDismiss = { selfUpdateError.value = null },
        )
    }
}

/**
 * Shows installed games in one centered row of 240 dp cards with no wrapping; it takes the same
 * callbacks as the category grid.
 */
@Composable
private fun RecentsSection(
    recents: List<Product>,
    manifests: Map<String, ReleaseManifest>,
    installedRefreshKey: Int,
    gameOps: Map<String, GameOpState>,
    gameOpErrors: Map<String, String>,
    onCardAction: (Product, VersionStatus, ReleaseManifest?) -> Unit,
    onCancel: (String) -> Unit,
    onDismissError: (Product) -> Unit,
    onUninstalled: () -> Unit,
    onOpen: (Product, Rect) -> Unit,
) {
    Text(
        "Recents",
        color = TickAccent.ember,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(14.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        // Top-align so cards of different heights share the same top edge.
        verticalAlignment = Alignment.Top,
    ) {
        // statusFor is non-null here, because recents only hold available products; the null check
        // in onAction still guards it.
        recents.forEach { product ->
            val status = statusFor(product, manifests)
            ProductCard(
                product = product,
                status = status,
                modifier = Modifier.width(240.dp),
                opState = gameOps[product.id],
                actionError = gameOpErrors[product.id],
                onAction = { if (status != null) onCardAction(product, status, manifests[product.id]) },
                onCancel = { onCancel(product.id) },
                onDismissError = { onDismissError(product) },
                onUninstalled = onUninstalled,
                onOpen = onRecentOpen(onOpen, product),
            )
        }
    }
}

/**
 * The narrowest a category column may become before the grid drops a column.
 */
private val CATEGORY_COLUMN_MIN_WIDTH = 240.dp

/**
 * Space between grid columns; it also enters the column-count formula.
 */
private val CATEGORY_GRID_GAP = 24.dp

/**
 * Lays out the categories as a grid whose column count follows the available width.
 */
@Composable
private fun SideBySideCategories(
    categories: List<GameCategory>,
    manifests: Map<String, ReleaseManifest>,
    installedRefreshKey: Int,
    gameOps: Map<String, GameOpState>,
    gameOpErrors: Map<String, String>,
    onCardAction: (Product, VersionStatus, ReleaseManifest?) -> Unit,
    onCancel: (String) -> Unit,
    onDismissError: (Product) -> Unit,
    onUninstalled: () -> Unit,
    onOpen: (Product, Rect) -> Unit,
) {
    // Example: maxWidth 800 dp gives (800 + 24) / (240 + 24) = 3.12, truncated to 3 columns; the
    // clamp keeps at least one column and never more columns than categories.
    BoxWithConstraints {
        // As many columns as fit at the minimum width, counting one grid gap per column.
        val columns = ((maxWidth + CATEGORY_GRID_GAP) / (CATEGORY_COLUMN_MIN_WIDTH + CATEGORY_GRID_GAP))
            .toInt()
            .coerceIn(1, categories.size)
        Column(verticalArrangement = Arrangement.spacedBy(34.dp), horizontalAlignment = Alignment.Start) {
            // Example: 5 categories in 3 columns give rows of 3 and 2, and the second row gets one
            // filler spacer.
            categories.chunked(columns).forEach { rowCategories ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CATEGORY_GRID_GAP),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each column gets weight 1, so all columns in a row share the width equally.
                    rowCategories.forEach { category ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            CategorySection(
                                category = category,
                                products = sampleCatalog.filter { it.category == category },
                                manifests = manifests,
                                installedRefreshKey = installedRefreshKey,
                                gameOps = gameOps,
                                gameOpErrors = gameOpErrors,
                                onCardAction = onCardAction,
                                onCancel = onCancel,
                                onDismissError = onDismissError,
                                onUninstalled = onUninstalled,
                                onOpen = onOpen
                            )
                        }
                    }
                    // Fill the empty slots of a short last row so its columns keep the same width.
                    repeat(columns - rowCategories.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Renders a category title, then either a placeholder or a wrapping flow of fixed-width product
 * cards.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategorySection(
    category: GameCategory,
    products: List<Product>,
    manifests: Map<String, ReleaseManifest>,
    installedRefreshKey: Int,
    gameOps: Map<String, GameOpState>,
    gameOpErrors: Map<String, String>,
    onCardAction: (Product, VersionStatus, ReleaseManifest?) -> Unit,
    onCancel: (String) -> Unit,
    onDismissError: (Product) -> Unit,
    onUninstalled: () -> Unit,
    onOpen: (Product, Rect) -> Unit,
) {
    val palette = tickPalette
    Text(category.displayName, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(14.dp))
    // A category whose filtered product list is empty shows the placeholder instead of an empty
    // flow row.
    if (products.isEmpty()) {
        Text(
            "Nothing here yet",
            color = palette.mutedLabel,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
        )
    } else {
        // Cards wrap onto new lines when the column is narrower than their combined widths, with
        // 14 dp between them both ways.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Every per-game lookup (manifest, op, error) is keyed by product.id.
            products.forEach { product ->
                val status = statusFor(product, manifests)
                // installedRefreshKey recomposes the section, so every card recomputes its
                // installed state together when it is bumped.
                ProductCard(
                    product = product,
                    status = status,
                    modifier = Modifier.width(240.dp),
                    opState = gameOps[product.id],
                    actionError = gameOpErrors[product.id],
                    onAction = {
                        status?.let { onCardAction(product, it, manifests[product.id]) }
                    },
                    onCancel = { onCancel(product.id) },
                    onDismissError = { onDismissError(product) },
                    onUninstalled = onUninstalled,
                    onOpen = { bounds -> onOpen(product, bounds) },
                )
            }
        }
    }
}

/**
 * Starts an install for one product: it clears old errors, registers a cancel flag, marks the
 * product busy, runs installOutcome on the IO dispatcher with that flag and the ops state, then
 * clears the busy state and records the outcome.
 */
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
    // Any running operation for this product, install or launch, makes the call a no-op.
    if (gameOps.value.containsKey(product.id)) {
        return
    }
    // A new attempt drops the previous error so the card stops showing it.
    gameOpErrors.value = gameOpErrors.value - product.id
    val cancel = AtomicBoolean(false)
    // This replaces any earlier flag stored for the same id.
    cancelFlags[product.id] = cancel
    // Marked busy before the coroutine starts, so the guard above blocks a second install at once.
    gameOps.value = gameOps.value + (product.id to GameOpState.Installing(GameInstaller.Progress.Installing))
    // The coroutine lives on the screen scope, so leaving the screen cancels the wait on the
    // install.
    scope.launch {
        val outcome = withContext(Dispatchers.IO) {
            installOutcome(product, manifest, cancel, gameOps)
        }
        // Flag and busy state are removed before the outcome is handled, so a retry can start as
        // soon as the outcome is shown.
        cancelFlags.remove(product.id)
        gameOps.value = gameOps.value - product.id
        // Only success bumps the refresh key; this makes cards re-read installed versions and
        // reruns the --play effect.
        when (outcome) {
            is GameInstaller.Outcome.Success -> {
                refreshInstalled(installedRefreshKey)
            }
            is GameInstaller.Outcome.Cancelled -> {
                // Clearing the pending play stops a --play request from retrying after the user
                // cancels.
                pendingPlay.value = null
            }
            is GameInstaller.Outcome.Failed -> {
                // A failed install also ends any pending --play request, and its message is stored
                // for the card.
                pendingPlay.value = null
                gameOpErrors.value = gameOpErrors.value + (product.id to outcome.message)
            }
        }
    }
}

/**
 * Does nothing when no flag exists for the id, for example after the install has already finished.
 */
internal fun cancelInstall(cancelFlags: Map<String, AtomicBoolean>, productId: String) {
    cancelFlags[productId]?.set(true)
}

/**
 * Launches an up-to-date game, handing over the session when one can be refreshed, and records any
 * failure message against the product.
 */
internal fun startPlay(
    scope: CoroutineScope,
    gameOps: MutableState<Map<String, GameOpState>>,
    gameOpErrors: MutableState<Map<String, String>>,
    sessionManager: SessionManager,
    sessionStore: SessionStore,
    product: Product,
) {
    // Same guard as startInstall: one operation per product at a time.
    if (gameOps.value.containsKey(product.id)) {
        return
    }
    gameOpErrors.value = gameOpErrors.value - product.id
    // Marked as playing before the coroutine starts, so a double tap is refused.
    gameOps.value = gameOps.value + (product.id to GameOpState.Playing)
    scope.launch {
        // Only hand the session to the game when a fresh access token could be obtained.
        val tokens = if (sessionManager.freshAccessToken() != null) sessionStore.read() else null
        // A null handoff means the game is launched without a session.
        val handoff = tokens?.let { SessionHandoff.start(it) }
        // playResult returns a Result on the IO dispatcher; the product stays marked as playing
        // until it returns.
        val result = withContext(Dispatchers.IO) { playResult(product, handoff) }
        // Closed after launch returns or throws, since playResult keeps the failure in result.
        handoff?.close()
        // Cleared before the error is recorded, so the card leaves the playing state and shows the
        // error together.
        gameOps.value = gameOps.value - product.id
        // A failure with no message falls back to a text built from the product name.
        result.exceptionOrNull()?.let { error ->
            gameOpErrors.value = gameOpErrors.value +
                (product.id to (error.message ?: "Couldn't launch ${product.name}."))
        }
    }
}

/**
 * Leaves the current page for Home, collapsing the product page back into its card when one is
 * open.
 */
internal fun closeProduct(
    scope: CoroutineScope,
    morph: MutableState<Morph?>,
    productOrigin: MutableState<Rect?>,
    page: MutableState<LauncherPage>,
    morphProgress: Animatable<Float, AnimationVector1D>,
) {
    // A running morph, opening or closing, makes the call a no-op.
    if (morph.value != null) {
        return
    }
    val origin: Rect? = productOrigin.value
    // Without a stored origin, or on a page other than a product page such as About, the switch to
    // Home is immediate with no animation.
    if (origin == null || page.value !is LauncherPage.Product) {
        page.value = LauncherPage.Home
        return
    }
    morph.value = Morph(origin)
    scope.launch {
        // Starts from the fully open state, whatever value the open transition left behind.
        morphProgress.snapTo(1f)
        // Collapses over 480 ms; Home replaces the product page partway through, and
        // applyMorphAlpha then switches from destination to origin alpha.
        morphProgress.animateTo(0f, tween(durationMillis = 480, easing = FastOutSlowInEasing)) {
            // Show Home once the collapse is halfway done.
            if (value <= 0.5f && page.value != LauncherPage.Home) {
                page.value = LauncherPage.Home
            }
        }
        // Makes sure the page is Home even if no animation frame reported a value at or below one
        // half.
        page.value = LauncherPage.Home
        productOrigin.value = null
        // Clearing the morph removes the overlay and allows the next open or close.
        morph.value = null
    }
}

/**
 * Routes a card action by version status; it is shared by cards, the product page and the --play
 * effect.
 */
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
    // NotInstalled and UpdateAvailable both start an install from the manifest, and nothing
    // happens when the manifest is null.
    when (status) {
        is VersionStatus.NotInstalled -> {
            manifest?.let {
                startInstall(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, product, it)
            }
        }
        is VersionStatus.UpdateAvailable -> {
            manifest?.let {
                startInstall(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, product, it)
            }
        }
        is VersionStatus.UpToDate -> {
            // An up-to-date product is launched instead of installed.
            startPlay(scope, gameOps, gameOpErrors, sessionManager, sessionStore, product)
        }
        is VersionStatus.Unpublished -> {
            // Nothing to do for this status.
        }
    }
}

/**
 * Runs one native sign-in in the given mode and, when tokens come back, stores them, marks the
 * user as logged in and fetches the profile.
 */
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
    if (signingIn.value) return // a sign-in is already in progress
    signingIn.value = true
    scope.launch {
        // NativeSignIn.signIn suspends on the screen scope; a null result leaves the login state
        // unchanged.
        val tokens = NativeSignIn.signIn(mode)
        // Cleared whether or not tokens came back, so the buttons become usable again.
        signingIn.value = false
        if (tokens != null) {
            // The tokens are written before refreshProfile runs, so the manager can use them for
            // the profile request.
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
        // The current platform key is sent as a query parameter so the download page can offer the
        // matching build.
        openInBrowser("https://vendor.example/downloads/latest?platform=${currentPlatformKey()}")
    } catch (_: Throwable) {
        // Failures are deliberately ignored.
    }
}

/**
 * Returns the onGloballyPositioned callback that records the content box's bounds in root
 * coordinates.
 */
internal fun onContentBoundsChanged(contentBounds: MutableState<Rect?>): (LayoutCoordinates) -> Unit = { contentBounds.value = it.boundsInRoot() }

/**
 * The state is read inside the graphics layer block, so alpha follows each animation frame without
 * recomposing the page; with no morph the content is fully opaque.
 */
internal fun applyMorphAlpha(morphProgress: Animatable<Float, *>, morph: MutableState<Morph?>, page: MutableState<LauncherPage>): GraphicsLayerScope.() -> Unit = {
    alpha =
        when {
            morph.value == null -> 1f
            // A product page uses the destination curve, and any other page, such as Home during a
            // close after the halfway point, uses the origin curve.
            page.value is LauncherPage.Product -> PageMorph.destinationAlpha(morphProgress.value)
            else -> PageMorph.originAlpha(morphProgress.value)
        }
}

/**
 * A null status, which statusFor returns for unavailable products, is ignored; otherwise the
 * manifest is looked up at the moment of the call.
 */
internal fun handleVersionStatus(status: VersionStatus?, product: Product, manifests: MutableState<Map<String, ReleaseManifest>>, cancelFlags: MutableMap<String, AtomicBoolean>, scope: CoroutineScope, gameOps: MutableState<Map<String, GameOpState>>, gameOpErrors: MutableState<Map<String, String>>, installedRefreshKey: MutableState<Int>, pendingPlay: MutableState<String?>, sessionManager: SessionManager, sessionStore: SessionStore) {
    if (status != null) {
        onCardAction(cancelFlags, scope, gameOps, gameOpErrors, installedRefreshKey, pendingPlay, sessionManager, sessionStore, product, status, manifests.value[product.id])
    }
}

/**
 * Binds the product id so the product page's cancel button needs no arguments.
 */
internal fun cancelInstallAction(product: Product, cancelFlags: Map<String, AtomicBoolean>): () -> Unit = { cancelInstall(cancelFlags, product.id) }

/**
 * Removes only this product's error and leaves the other products' errors in place.
 */
internal fun dismissGameError(product: Product, gameOpErrors: MutableState<Map<String, String>>): () -> Unit = { gameOpErrors.value = gameOpErrors.value - product.id }

/**
 * Same removal as dismissGameError, but the product is supplied by the caller, so one lambda
 * serves every card in a section.
 */
internal fun onProductErrorDismissed(gameOpErrors: MutableState<Map<String, String>>): (Product) -> Unit = { product -> gameOpErrors.value = gameOpErrors.value - product.id }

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
    // Unavailable products get no status, so their card and page actions do nothing.
    if (!product.available) return null
    // Reads the installed store during composition; a missing manifest is passed to compareVersion
    // as null.
    return compareVersion(InstalledVersionStore.read(product.id), manifests[product.id])
}

/** Bumping the key makes every card recompute its installed state. */
internal fun refreshInstalled(installedRefreshKey: MutableState<Int>) {
    // Example: 3 becomes 4, which invalidates the remembered recents and installed reads and
    // reruns the --play effect.
    installedRefreshKey.value += 1
}
