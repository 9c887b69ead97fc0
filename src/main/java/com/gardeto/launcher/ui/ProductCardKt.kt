package com.gardeto.launcher.ui

import androidx.compose.runtime.MutableState
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.storage.GameUninstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
