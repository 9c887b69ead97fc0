package com.gardeto.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.model.GameCategory
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Formats the retry time in the local zone; falls back to the ISO form if formatting fails.
internal fun formatRetryAt(instant: Instant): String =
    runCatching {
        // The zone abbreviation comes from the device's default zone, so the same instant reads
        // differently across devices; any formatting failure yields the UTC ISO-8601 text instead.
        instant.atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("h:mm a zzz"))
    }.getOrDefault(instant.toString())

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
    val ph = tickPalette
    Text(
        "Recents",
        color = TickAccent.Ember,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(14.dp))
    // Spacing is centered, so a single recent card sits in the middle rather than at the start.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        // Top-align so cards of different heights share the same top edge.
        verticalAlignment = Alignment.Top,
    ) {
        recents.forEach { product ->
            val status = statusFor(product, manifests)
            // Each card is fixed at 240dp; with 14dp gaps, three cards need 748dp, and the row
            // does not scroll, so wide recents lists overflow the width.
            com.gardeto.launcher.ui.ProductCard(
                product = product,
                status = status,
                modifier = Modifier.width(240.dp),
                gameOp = gameOps[product.id],
                gameOpError = gameOpErrors[product.id],
                onAction = { if (status != null) onCardAction(product, status, manifests[product.id]) },
                onCancel = { onCancel(product.id) },
                onDismissError = { onDismissError(product) },
                onUninstalled = onUninstalled,
                onOpen = { bounds -> openRecent(onOpen, product, bounds) },
            )
        }
    }
}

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
    // The constraints scope is passed on as scope so the content can lay out the categories by the
    // available width.
    BoxWithConstraints {
        sideBySideCategoriesContent(
            categories,
            manifests,
            installedRefreshKey,
            gameOps,
            gameOpErrors,
            onCardAction,
            onCancel,
            onDismissError,
            onUninstalled,
            onOpen,
            scope = this,
        )
    }
}
