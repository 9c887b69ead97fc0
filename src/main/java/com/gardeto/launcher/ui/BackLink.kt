/*
 * Renders a text link that calls the given callback on click and turns from the palette's slate to
 * the accent ember while a pointer hovers over it.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

/**
 * A small secondary navigation link ("← Back"). Its color changes on hover.
 */
@Composable
fun BackLink(
    label: String = "← Back",
    onClick: () -> Unit,
) {
    val palette = tickPalette
    // The source is remembered so that one instance outlives recomposition; hoverable writes hover
    // events into it and the next line reads them back as state.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Padding comes last in the chain, so its 4 dp above and below lie inside the hover and click
    // area.
    Text(
        label,
        color = if (hovered) TickAccent.ember else palette.slate,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .hoverable(interactionSource = source)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 4.dp),
    )
}
