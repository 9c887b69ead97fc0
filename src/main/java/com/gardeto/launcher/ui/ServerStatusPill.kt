package com.gardeto.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ServerState
import com.gardeto.launcher.model.ServerStatusResult
import com.gardeto.launcher.model.pillLabel
import com.gardeto.launcher.status.LocalServerStatuses
import com.gardeto.launcher.theme.tickPalette

/** Palette colour of a server state: success when online, warning while degraded or updating. */
@Composable
private fun stateColor(state: ServerState): Color = when (state) {
    ServerState.ONLINE -> tickPalette.success
    ServerState.DEGRADED, ServerState.MAINTENANCE -> tickPalette.warning
    ServerState.OFFLINE -> tickPalette.danger
}

/** A small pill with the product's server state; nothing until its status has loaded. */
@Composable
fun ServerStatusPill(product: Product) {
    val result = LocalServerStatuses.current[product.id] as? ServerStatusResult.Loaded ?: return
    val color = stateColor(result.status.state)
    Text(
        result.status.state.pillLabel,
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** A full-width strip with the launcher's own status headline while it is loaded and not online. */
@Composable
fun PlatformStatusBanner() {
    val result = LocalServerStatuses.current["gardeto"] as? ServerStatusResult.Loaded ?: return
    if (result.status.state == ServerState.ONLINE) return
    val color = stateColor(result.status.state)
    Text(
        result.status.headline("Tick Gaming"),
        color = tickPalette.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .fillMaxWidth()
            .background(tickPalette.paper)
            .background(color.copy(alpha = 0.22f))
            .padding(horizontal = 24.dp, vertical = 8.dp),
    )
}
