package com.gardeto.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gardeto.launcher.install.GameOpState
import com.gardeto.launcher.model.GameCategory
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.VersionStatus

/**
 * Lays out one category as a title over a wrapping row of fixed-width product cards; per-product
 * operation state and errors are looked up by product id, so a product with no entry shows none.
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
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            category.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            products.forEach { product ->
                val status = statusFor(product, manifests)
                ProductCard(
                    product = product,
                    status = status,
                    modifier = Modifier.width(240.dp),
                    gameOp = gameOps[product.id],
                    opError = gameOpErrors[product.id],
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
 * Combines the installed version found in the product's install directory, its manifest (absent
 * when the id is not in the map) and whether the game app is present.
 */
@Composable
private fun statusFor(
    product: Product,
    manifests: Map<String, ReleaseManifest>,
): VersionStatus? {
    val gameDir = ReleasePaths.installableGameDir(product.installDirName)
    return VersionStatus.resolve(
        installedVersionId = LocalInstallState().installedVersion(gameDir),
        manifest = manifests[product.id],
        gameInstalled = ProductGameRegistry.isProductAppInstalled(product, gameDir),
    )
}
