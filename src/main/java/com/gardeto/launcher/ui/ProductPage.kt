/*
 * Renders one product's detail page: a back link, a hero card with the action and website buttons,
 * an about text and numbered highlights that wrap side by side, a label and value details table,
 * and an error dialog. ProductPage only arranges sections and passes the caller's callbacks
 * through to them; ProductHero hands status and opState to ProductActionArea, which decides what
 * the main action shows. DetailsPanel builds its rows from the product, the release manifest, the
 * installed version and the server status map read from composition, with formatDate turning ISO
 * instants into local calendar dates.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.install.currentPlatformKey
import com.gardeto.launcher.model.InstalledVersion
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.ServerStatusResult
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.status.LocalServerStatuses
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Emits its sections straight into the caller's layout with no wrapping container, so their
 * vertical stacking and any scrolling come from the enclosing composable.
 */
@Composable
fun ProductPage(
    product: Product,
    status: VersionStatus?,
    manifest: ReleaseManifest?,
    installed: InstalledVersion?,
    opState: GameOpState?,
    actionError: String?,
    onAction: () -> Unit,
    onCancel: () -> Unit,
    onDismissError: () -> Unit,
    onOpenWebsite: () -> Unit,
    onBack: () -> Unit,
) {
    val palette = tickPalette

    BackLink("← Back to catalog", onBack)
    Spacer(Modifier.height(20.dp))

    ProductHero(product, status, opState, onAction, onCancel, onOpenWebsite)
    Spacer(Modifier.height(40.dp))

    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // The minimum widths decide when the highlights column wraps onto its own line; on a
        // shared line, weight(1f) splits the leftover space equally between the two columns, each
        // capped by its max width.
        Column(modifier = Modifier.widthIn(min = 280.dp, max = 560.dp).weight(1f)) {
            Eyebrow("ABOUT")
            Spacer(Modifier.height(10.dp))
            // A description that is empty or only whitespace falls back to the tagline, so the
            // ABOUT block never renders as blank text.
            Text(
                text = product.description.ifBlank { product.tagline },
                color = palette.bodyText,
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
        }
        Column(modifier = Modifier.widthIn(min = 280.dp, max = 420.dp).weight(1f)) {
            Eyebrow("HIGHLIGHTS")
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Numbering is 1-based, so the first highlight shows as 01.
                product.highlights.forEachIndexed { i, h -> HighlightTile(i + 1, h) }
            }
        }
    }
    Spacer(Modifier.height(40.dp))

    Eyebrow("DETAILS")
    Spacer(Modifier.height(10.dp))
    DetailsPanel(product, status, manifest, installed)
    Spacer(Modifier.height(40.dp))

    // The dialog stays shown for as long as actionError is non-null, so the caller must clear the
    // error in onDismissError for it to close.
    if (actionError != null) {
        ProductErrorDialog(product.name, actionError, onDismissError)
    }
}

@Composable
private fun ProductHero(
    product: Product,
    status: VersionStatus?,
    opState: GameOpState?,
    onAction: () -> Unit,
    onCancel: () -> Unit,
    onOpenWebsite: () -> Unit,
) {
    val palette = tickPalette
    val shape = RoundedCornerShape(20.dp)
    // The background fades from the card colour tinted 14% toward ember into the plain card
    // colour, and the border is tinted 35%; a lerp fraction of 0 would give the untinted colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        lerp(palette.card, TickAccent.ember, 0.14f),
                        palette.card,
                    )
                )
            )
            .border(1.dp, lerp(palette.border, TickAccent.ember, 0.35f), shape)
            .padding(28.dp),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The icon keeps a fixed 120dp, and the text column needs at least 260dp, so on narrow
            // widths the column wraps below the icon.
            ProductIcon(product, 120.dp)

            Column(modifier = Modifier.widthIn(min = 260.dp).weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The caption joins the uppercased category name and statusCaption(status)
                    // with a spaced middle dot, followed by the server status pill.
                    Text(
                        text = product.category.displayName.uppercase() +
                            "  ·  " + statusCaption(status),
                        color = palette.mutedLabel,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 1.6.sp,
                    )
                    ServerStatusPill(product)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = product.name,
                    color = palette.ink,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 40.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = product.tagline,
                    color = palette.slate,
                    fontSize = 16.sp,
                    modifier = Modifier.widthIn(max = 520.dp),
                )
                Spacer(Modifier.height(20.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The width is held between 140dp and 260dp so changing action labels don't
                    // push the Website button around much.
                    ProductActionArea(
                        product = product,
                        status = status,
                        opState = opState,
                        onAction = onAction,
                        onCancel = onCancel,
                        modifier = Modifier.widthIn(min = 140.dp, max = 260.dp),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
                        fontSize = 13.5.sp,
                    )
                    OutlinedButton(
                        onClick = onOpenWebsite,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.ink),
                        border = BorderStroke(1.dp, palette.border),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
                    ) { Text("Website", fontSize = 13.5.sp) }
                }
            }
        }
    }
}

@Composable
private fun Eyebrow(text: String) {
    val palette = tickPalette
    Text(
        text = text,
        color = palette.mutedLabel,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.8.sp,
    )
}

@Composable
private fun HighlightTile(index: Int, text: String) {
    val palette = tickPalette
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(1.dp, palette.border, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = index.toString().padStart(2, '0'),
            color = TickAccent.ember,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = text,
            color = palette.bodyText,
            fontSize = 13.5.sp,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun DetailsPanel(
    product: Product,
    status: VersionStatus?,
    manifest: ReleaseManifest?,
    installed: InstalledVersion?,
) {
    val palette = tickPalette
    val shape = RoundedCornerShape(12.dp)
    // The artifact for this machine is looked up by platform key; it is null when there is no
    // manifest or the manifest has no entry for this platform, and the size row then shows a dash.
    val artifact = manifest?.artifacts?.get(currentPlatformKey())
    // A product with no entry in the server status map yields null, which drops the Servers row
    // entirely.
    val serverStatus = LocalServerStatuses.current[product.id]
    val rows = buildList {
        add("Category" to product.category.displayName)
        // Tick rate and Platforms are optional rows, so the table length varies per product.
        product.category.tickRate?.let { add("Tick rate" to it) }
        if (product.platforms.isNotEmpty()) add("Platforms" to product.platforms.joinToString(", "))
        // The caption is lowercased and then its first letter capitalised, so UPDATE AVAILABLE
        // becomes Update available.
        add("Status" to statusCaption(status).lowercase().replaceFirstChar { it.uppercase() })
        when (serverStatus) {
            is ServerStatusResult.Loaded ->
                add("Servers" to serverStatus.status.headline(product.name))
            ServerStatusResult.Unavailable ->
                add("Servers" to "Couldn't check server status — check your connection.")
            null -> Unit
        }
        // A channel other than stable is appended in brackets: version 1.4.0 on channel beta reads
        // 1.4.0 (beta). With no manifest or no version, the row shows a dash.
        add("Latest version" to (manifest?.version?.let { v ->
            if (manifest.channel != "stable") "$v (${manifest.channel})" else v
        } ?: "—"))
        add("Published" to (manifest?.publishedAt?.let(::formatDate) ?: "—"))
        add("Download size" to (artifact?.let { formatBytes(it.sizeBytes) } ?: "—"))
        add("Installed version" to (installed?.version ?: "Not installed"))
        // Installed on appears only when an install timestamp exists, even if a version is
        // recorded.
        installed?.installedAt?.let { add("Installed on" to formatDate(it)) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(1.dp, palette.border, shape),
    ) {
        // A divider goes before every row except the first, so n rows get n − 1 separators.
        rows.forEachIndexed { index, (label, value) ->
            if (index > 0) HorizontalDivider(thickness = 1.dp, color = palette.border)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                // The fixed 150dp label width lines up all values in one column.
                Text(
                    text = label,
                    color = palette.slate,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.width(150.dp),
                )
                Text(text = value, color = palette.ink, fontSize = 13.5.sp)
            }
        }
    }
}

/**
 * Parses an ISO-8601 instant and formats it as month, day and year in the system default zone and
 * locale, so near midnight the shown day can differ from the UTC day. Input that Instant.parse
 * rejects, such as a timestamp without a zone offset, is returned unchanged instead of throwing.
 */
private fun formatDate(iso: String): String =
    runCatching {
        Instant.parse(iso).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d, yyyy"))
    }.getOrDefault(iso)
