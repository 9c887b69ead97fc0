/*
 * Two Compose dialogs for uninstalling a product. The first asks for confirmation and reports the
 * user's choice through callbacks. The second is a modal that shows deletion progress from the
 * deleted and total counts it is given. Both take their colours from tickPalette. Neither dialog
 * keeps state: the caller decides which one to show and supplies new counts as deletion goes on.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

/**
 * Tapping outside or pressing back calls onDismiss, just as Cancel does. Confirm only calls
 * onConfirm. The dialog stays on screen until the caller stops composing it.
 */
@Composable
fun UninstallConfirmDialog(
    productName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = tickPalette
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The danger colour marks this button as the destructive choice, apart from the
                // neutral Cancel.
                Text("Uninstall", color = palette.danger, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Uninstall $productName?") },
        text = {
            Text(
                "This removes all local files for $productName from this computer. " +
                    "This can't be undone.",
                color = palette.bodyText,
            )
        },
        containerColor = palette.card,
        titleContentColor = palette.ink,
        textContentColor = palette.bodyText,
    )
}

/**
 * Shows whatever counts it is given on each recomposition, so the caller recomposes it with new
 * deleted values as files are removed.
 */
@Composable
fun UninstallProgressDialog(
    productName: String,
    deleted: Int,
    total: Int,
) {
    val palette = tickPalette
    // Non-dismissible modal.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = palette.card,
        ) {
            Column(
                modifier = Modifier.padding(24.dp).width(320.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Uninstalling $productName",
                    color = palette.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(16.dp))
                // With total 0 the division gives infinity, or NaN when deleted is also 0. For
                // example, 30 of 120 files gives 0.25. No clamping is applied, so callers keep
                // deleted within 0..total.
                val progress = deleted.toFloat() / total
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = TickAccent.ember,
                    trackColor = palette.border,
                )
                Spacer(Modifier.height(8.dp))
                // The raw counts are printed as they are, so this label stays readable even when
                // the bar's fraction is not a finite number.
                Text(
                    "Removed $deleted of $total files",
                    color = palette.mutedLabel,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
