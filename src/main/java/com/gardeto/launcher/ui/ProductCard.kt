package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.gardeto.launcher.install.GameInstaller
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.model.actionLabel
import com.gardeto.launcher.storage.GameUninstaller
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.hypot

/**
 * 38dp scaled by 1.5 gives a 57dp icon.
 */
private val ICON_SIZE = 38.dp * 1.5f
private val CARD_CORNER = 12.dp
private val HOVER_LIFT = 4.dp
private val HOVER_HALO_OUTSET = 14.dp

/**
 * A null status means the product has no published version yet.
 */
fun statusCaption(status: VersionStatus?): String = when (status) {
    null -> "IN DEVELOPMENT"
    is VersionStatus.UpToDate -> "INSTALLED"
    is VersionStatus.UpdateAvailable -> "UPDATE AVAILABLE"
    is VersionStatus.NotInstalled -> "AVAILABLE NOW"
    is VersionStatus.Unpublished -> "UNAVAILABLE"
}

@Composable
fun ProductCard(
    product: Product,
    status: VersionStatus?,
    modifier: Modifier = Modifier,
    // In-flight op state. null = idle.
    opState: GameOpState? = null,
    // Last completed-op error for THIS card (shown in a dialog). null = no error.
    actionError: String? = null,
    onAction: () -> Unit = {},
    onCancel: () -> Unit = {},
    onDismissError: () -> Unit = {},
    onUninstalled: () -> Unit = {},
    onOpen: (Rect) -> Unit = {},
) {
    val palette = tickPalette
    val scope = rememberCoroutineScope()
    var menuExpanded by remember { mutableStateOf(false) }
    var showUninstallConfirm by remember { mutableStateOf(false) }
    // Holds (done, total) for the uninstall progress dialog; null hides the dialog.
    val uninstallProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Tap point the click ripple expands from; null when no ripple is running.
    var rippleOrigin by remember { mutableStateOf<Offset?>(null) }
    val source = remember { MutableInteractionSource() }
    // Hover drives the halo, lift and accent together.
    val isHovered by source.collectIsHoveredAsState()
    // Continuous 0..1 "active" level, animated (not snapped) on hover in/out — the
    // halo/lift/accent are driven from this so they ease in and out together.
    val active by animateFloatAsState(
        targetValue = if (isHovered || rippleOrigin != null) 1f else 0f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "product-card-hover",
    )
    // One-shot ripple expansion (0 -> 1) from the tap point; re-armed per open.
    val ripple = remember { Animatable(0f) }
    // Keyed on rippleOrigin, so each new tap restarts the effect; clearing rippleOrigin at the end
    // stops the draw and lets active ease back down.
    LaunchedEffect(rippleOrigin) {
        if (rippleOrigin == null) return@LaunchedEffect
        // Snapping to 0 first restarts the expansion from the tap point even if a previous ripple
        // was interrupted mid-way.
        ripple.snapTo(0f)
        ripple.animateTo(1f, tween(durationMillis = 520, easing = LinearOutSlowInEasing))
        // The ripple is only drawn while rippleOrigin is non-null, so this ends it once the
        // animation completes.
        rippleOrigin = null
    }
    // Captured on each placement, used by the tap handler so onOpen gets the card's
    // on-screen bounds.
    var bounds by remember { mutableStateOf<Rect?>(null) }
    // Any of these statuses means the game is on disk; NotInstalled is excluded.
    val isInstalled = status is VersionStatus.UpToDate ||
        status is VersionStatus.UpdateAvailable ||
        status is VersionStatus.Unpublished

    Box(
        modifier = modifier
            .height(212.dp)
            .zIndex(active)
            // Desktop hover lift. graphicsLayer keeps it draw-only, so it never re-lays out.
            .graphicsLayer { translationY = -HOVER_LIFT.toPx() * active }
            // Unified ember glow behind the card.
            .emberHalo(CARD_CORNER, maxOutset = HOVER_HALO_OUTSET, peakAlpha = 0.45f) { active }
            .onGloballyPositioned { bounds = it.boundsInRoot() }
            .hoverable(source)
            .pointerHoverIcon(PointerIcon.Hand)
            // Full-card click target. The buttons / kebab nested inside claim their own
            // clicks first, so tapping Update etc. doesn't also open the page.
            .pointerInput(product.id) {
                detectTapGestures(onTap = { pos ->
                    rippleOrigin = pos
                    bounds?.let { onOpen(it) }
                })
            },
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(CARD_CORNER),
            colors = CardDefaults.cardColors(containerColor = palette.card),
            // Border warms toward ember on hover.
            border = BorderStroke(1.dp, lerp(palette.border, TickAccent.ember, active * 0.85f)),
        ) {
            // Click-ripple: an ember circle expanding from the tap point, then
            // fading. Drawn over the card content so it reads as a surface wash.
            Box(
                modifier = Modifier.fillMaxSize().drawWithContent {
                    drawContent()
                    rippleOrigin?.let { origin ->
                        val t = ripple.value
                        // The ripple must reach the farthest corner from the tap point to cover
                        // the whole card, so the radius is the largest of the four corner
                        // distances. E.g. a tap at (10, 10) on a 200x100 card reaches hypot(190,
                        // 90) ≈ 210.
                        val reach = maxOf(
                            hypot(origin.x, origin.y),
                            hypot(size.width - origin.x, origin.y),
                            hypot(origin.x, size.height - origin.y),
                            hypot(size.width - origin.x, size.height - origin.y),
                        )
                        // Radius grows with t while alpha falls from 0.32 to 0, so the wash
                        // expands and fades out together.
                        drawCircle(
                            color = TickAccent.ember.copy(alpha = 0.32f * (1f - t)),
                            radius = reach * t,
                            center = origin,
                        )
                    }
                },
            ) {

            Column(modifier = Modifier.padding(16.dp).fillMaxSize()) {
                // Top block — grows (weight 1) so the action area pins to the bottom edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ProductIcon(product = product, size = ICON_SIZE)
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Single line, ellipsized, so every card's header row keeps the
                            // same height.
                            Text(
                                text = product.name,
                                // Name warms to ember on hover.
                                color = lerp(palette.ink, TickAccent.ember, active),
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text(
                                    text = statusCaption(status),
                                    color = palette.mutedLabel,
                                    fontSize = 9.5.sp,
                                    letterSpacing = 0.8.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                )
                                ServerStatusPill(product)
                            }
                        }
                    }
                    Text(
                        text = product.tagline,
                        color = palette.bodyText,
                        fontSize = 12.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Keeps a small gap between the tagline block and the action area pinned to the
                // bottom.
                Spacer(Modifier.height(6.dp))

                ProductActionArea(
                    product = product,
                    status = status,
                    opState = opState,
                    onAction = onAction,
                    onCancel = onCancel,
                )
            }
            // Uninstall menu only for games on disk; its confirmation and progress
            // dialogs are shown below.
            if (isInstalled) {
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                    IconButton(onClick = { menuExpanded = true }, modifier = Modifier.size(28.dp)) {
                        KebabDots(tint = palette.mutedLabel)
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(
                            text = { Text("Uninstall", color = palette.danger) },
                            onClick = { menuExpanded = false; showUninstallConfirm = true },
                        )
                    }
                }
            }
            }
        }
    }

    if (showUninstallConfirm) {
        UninstallConfirmDialog(
            productName = product.name,
            onConfirm = {
                showUninstallConfirm = false
                uninstallProgress.value = 0 to 1
                scope.launch { startUninstall(product, uninstallProgress, onUninstalled) }
            },
            onDismiss = { showUninstallConfirm = false },
        )
    }
    // The progress dialog stays up as long as uninstallProgress holds a pair.
    uninstallProgress.value?.let { (done, total) ->
        UninstallProgressDialog(productName = product.name, deleted = done, total = total)
    }
    // Error from the last action on this card.
    if (actionError != null) {
        ProductErrorDialog(
            productName = product.name,
            message = actionError,
            onDismiss = onDismissError,
        )
    }
}

/**
 * The primary action button (Get/Update · Cancel · Verifying… · Installing… · Playing…) plus
 * the determinate download progress line above it while a download runs.
 *
 * [fontSize] defaults to 12.5.sp.
 */
@Composable
fun ProductActionArea(
    product: Product,
    status: VersionStatus?,
    opState: GameOpState?,
    onAction: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    fontSize: TextUnit = 12.5.sp,
) {
    val palette = tickPalette
    // Determinate download fraction (0..1) for the progress line above the button when a
    // download is in flight. null when the total size is unknown (the bar then shows 0).
    val downloadFrac: Float? = (opState as? GameOpState.Installing)
        ?.progress
        ?.let { it as? GameInstaller.Progress.Downloading }
        ?.let { if (it.totalBytes > 0L) (it.bytesRead.toFloat() / it.totalBytes).coerceIn(0f, 1f) else null }
    // Only the Downloading phase turns the button into a cancel control; Verifying and Installing
    // keep it disabled.
    val isDownloading = (opState as? GameOpState.Installing)?.progress is GameInstaller.Progress.Downloading
    // Drives both the progress line and the bytes label above the button.
    val downloadBytes = (opState as? GameOpState.Installing)
        ?.progress
        ?.let { it as? GameInstaller.Progress.Downloading }
    val shape = RoundedCornerShape(8.dp)
    val label = when (opState) {
        // Idle cards show the status's own action label, or an empty string when there is no
        // status.
        null -> status?.actionLabel ?: ""
        is GameOpState.Installing -> when (opState.progress) {
            // While downloading, the button itself is the cancel control.
            is GameInstaller.Progress.Downloading -> "Cancel"
            is GameInstaller.Progress.Verifying -> "Verifying…"
            is GameInstaller.Progress.Installing -> "Installing…"
        }
        is GameOpState.Playing -> "Playing…"
    }

    Column(modifier = modifier) {
        // Download progress: a thin bar plus a right-aligned "<read> / <total>" label,
        // directly above the button that cancels the download.
        if (downloadBytes != null) {
            Column {
                LinearProgressIndicator(
                    progress = { downloadFrac ?: 0f },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = TickAccent.ember,
                    trackColor = palette.border,
                )
                Text(
                        text = "${formatBytes(downloadBytes.bytesRead)} / ${formatBytes(downloadBytes.totalBytes)}",
                        color = palette.mutedLabel,
                        fontSize = 10.sp,
                        lineHeight = 11.sp,
                        textAlign = TextAlign.End,
                        modifier = Modifier.fillMaxWidth().padding(top = 1.dp),
                    )
            }
            Spacer(Modifier.height(6.dp))
        }
        // A null status renders a disabled outlined button with the product's own unavailable
        // label instead of an action.
        if (status == null) {
            OutlinedButton(
                onClick = {}, enabled = false, shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = palette.ink, disabledContentColor = palette.mutedLabel,
                ),
                border = BorderStroke(1.dp, palette.border),
                contentPadding = contentPadding,
            ) {
                Text(product.unavailableLabel, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
            }
        } else {
            Button(
                // During an in-flight download this is the cancel control.
                onClick = { if (isDownloading) onCancel() else onAction() },
                enabled = isDownloading || (opState == null && status !is VersionStatus.Unpublished),
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = TickAccent.ember, contentColor = TickAccent.emberOnEmber,
                ),
                contentPadding = contentPadding,
            ) {
                Text(label, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shows the error message of a product's last action. Container and content colors come
 * from [tickPalette] explicitly so the dialog stays readable.
 */
@Composable
fun ProductErrorDialog(
    productName: String,
    message: String,
    onDismiss: () -> Unit,
) {
    val palette = tickPalette
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text(productName, color = palette.ink) },
        text = { Text(message, color = palette.bodyText) },
        containerColor = palette.card,
        titleContentColor = palette.ink,
        textContentColor = palette.bodyText,
    )
}

/**
 * Formats [bytes] with lowercase binary units (b/kb/mb/gb/tb), dropping trailing zeros
 * so whole numbers in a unit read as a plain integer (e.g. "2mb", never "2.00mb").
 */
internal fun formatBytes(bytes: Long): String {
    val units = listOf("b", "kb", "mb", "gb", "tb")
    // Conversion to Double keeps the repeated division fractional; a negative input never enters
    // the loop and prints as its raw byte count.
    var value = bytes.toDouble()
    var unit = 0
    // Each pass divides by 1024 until the value drops below 1024 or "tb" is reached, so values
    // past the last unit stay in tb (e.g. 5000 tb prints "5000tb").
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    // Plain bytes print as a whole number; scaled values keep up to two decimals, then trailing
    // zeros and a bare dot are trimmed. E.g. 1536 -> 1.5 -> "1.50" -> "1.5kb"; 2097152 -> "2.00"
    // -> "2mb".
    val numberPart = if (unit == 0) {
        "${value.toLong()}"
    } else {
        "%.2f".format(Locale.US, value).trimEnd('0').trimEnd('.')
    }
    return numberPart + units[unit]
}

/** The vertical dot kebab used as the installed-menu trigger. */
@Composable
private fun KebabDots(tint: Color) = Canvas(modifier = Modifier.size(16.dp)) {
    // Dot radius is a ninth of the smaller side, so on a 16dp canvas each dot is about 1.8dp
    // across its radius.
    val r = size.minDimension / 9f
    val cx = size.width / 2f
    // Dots sit one third of the height apart, centred vertically, so the outer two land at one
    // sixth and five sixths of the height.
    val step = size.height / 3f
    val cy = size.height / 2f
    for (yOffset in listOf(-step, 0f, step)) {
        drawCircle(color = tint, radius = r, center = Offset(cx, cy + yOffset))
    }
}

/**
 * Uninstalls the product off the UI thread, reporting (deleted, total) progress into
 * [uninstallProgress]. Clears the progress and calls [onUninstalled] once done.
 */
internal suspend fun startUninstall(
    product: Product,
    uninstallProgress: MutableState<Pair<Int, Int>?>,
    onUninstalled: () -> Unit
) {
    // The uninstall runs on the IO dispatcher so file deletion doesn't block the caller's thread;
    // the progress callback writes each (deleted, total) pair straight into the state.
    withContext(Dispatchers.IO) {
        GameUninstaller.uninstall(product.id, product.name) { deleted, total ->
            uninstallProgress.value = deleted to total
        }
    }
    // Runs only after the IO block returns, so a progress update can't land after the clear and
    // leave a stale bar.
    uninstallProgress.value = null
    onUninstalled()
}
