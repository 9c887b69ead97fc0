package com.gardeto.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.gardeto.launcher.model.GameCategory
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.sampleCatalog

/**
 * Narrowest a category column may get before the grid drops to fewer columns.
 */
private val CATEGORY_COLUMN_MIN_WIDTH = 240.dp

/**
 * Used both as the gap between columns and in the column-count formula, so the two stay
 * consistent.
 */
private val CATEGORY_GRID_GAP = 24.dp

@Composable
private fun SideBySideCategories(
    categories: List<GameCategory>,
    manifests: Map<String, ContentManifest>,
    installedRefreshKey: Int,
    gameOps: Map<String, GameOpInfo?>,
    gameOpErrors: Map<String, String?>,
    onCardAction: (Product, GameCardActionState, Rect?) -> Unit,
    onCancel: (String) -> Unit,
    onDismissError: (String) -> Unit,
    onUninstalled: () -> Unit,
    onOpen: (Product, Rect) -> Unit
) {
    // categories must not be empty: coerceIn(1, 0) throws when the upper bound is below the lower.
    BoxWithConstraints {
        // As many columns as fit at the minimum width, counting one grid gap per column.
        val columns = ((maxWidth + CATEGORY_GRID_GAP) / (CATEGORY_COLUMN_MIN_WIDTH + CATEGORY_GRID_GAP))
            .toInt()
            .coerceIn(1, categories.size)
        // Rows are chunked in list order, so categories fill left to right and then top to bottom.
        Column(verticalArrangement = Arrangement.spacedBy(34.dp), horizontalAlignment = Alignment.Start) {
            categories.chunked(columns).forEach { rowCategories ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CATEGORY_GRID_GAP),
                    verticalAlignment = Alignment.Top
                ) {
                    rowCategories.forEach { category ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Products keep their catalog order; a category with no products still
                            // gets a section.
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
                        // Spacers also get the row's spacedBy gaps, so a short last row has the
                        // same column and gap widths as a full one. For example, at 800.dp the
                        // formula gives (800 + 24) / (240 + 24) = 3.12, which makes 3 columns.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
