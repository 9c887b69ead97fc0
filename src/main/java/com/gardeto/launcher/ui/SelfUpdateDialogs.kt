/*
 * Shows a failed launcher self-update as an alert dialog with a Close button and a
 * browser-download button, colored from the shared palette.
 */
package com.gardeto.launcher.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.gardeto.launcher.theme.tickPalette

/**
 * Shown when the launcher self-update fails. `onDownloadInBrowser` offers a manual download
 * as a fallback.
 */
@Composable
fun SelfUpdateErrorDialog(
    message: String,
    onDownloadInBrowser: () -> Unit,
    onDismiss: () -> Unit
) {
    // Read once here so the title, body text and container colors below all come from the same
    // palette value.
    val palette = tickPalette
    // Tapping outside and Close both call onDismiss, so the caller hides the dialog there; the
    // download button calls only onDownloadInBrowser and does not call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Launcher update", color = palette.ink) },
        text = { Text(message, color = palette.bodyText) },
        confirmButton = { TextButton(onClick = onDownloadInBrowser) { Text("Download in browser") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        containerColor = palette.card,
        titleContentColor = palette.ink,
        textContentColor = palette.bodyText
    )
}
