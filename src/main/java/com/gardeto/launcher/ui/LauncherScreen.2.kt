package com.gardeto.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.model.GameCategory
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus
import com.gardeto.launcher.theme.tickPalette

@Composable
private fun CategorySection(
    category: GameCategory,
    products: List<Product>,
    manifests: Map<String, ReleaseManifest>,
    installedRefreshKey: Int,
    gameOps: Map<String, GameOpState>,
    gameOpErrors: Map<String, String>,
    onCardAction: (Product, VersionStatus, ReleaseManifest) -> Unit,
    onCancel: (String) -> Unit,
    onDismissError: (Product) -> Unit,
    onUninstalled: () -> Unit,
    onOpen: (Product, Rect) -> Unit,
) {
    val t = tickPalette
    Text(category.displayName, color = t.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(14.dp))
    // An empty category still shows its heading, followed by a placeholder instead of an empty
    // row.
    if (products.isEmpty()) {
        Text(
            "Nothing here yet",
            color = t.mutedLabel,
            fontSize = 13.sp,
            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
        )
    } else {
        // The same 14.dp gap is used between cards and between wrapped rows.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Every per-game lookup (manifest, op, error) is keyed by product.slug, so two
            // products sharing a slug would show the same state.
            products.forEach { product ->
                val manifest = manifests[product.slug]
                // installedRefreshKey is passed to every card unchanged, so bumping it makes all
                // cards in the section recompute their installed state together.
                GameCard(
                    product = product,
                    manifest = manifest,
                    refreshKey = installedRefreshKey,
                    op = gameOps[product.slug],
                    opError = gameOpErrors[product.slug],
                    onAction = { status -> onCardAction(product, status, manifest!!) },
                    onCancel = { onCancel(product.slug) },
                    onDismissError = { onDismissError(product) },
                    onUninstalled = { onUninstalled() },
                    onOpen = { origin -> onOpen(product, origin) },
                )
            }
        }
    }
}
