package com.gardeto.launcher.ui

/** Navigation state for the launcher's content area. */
internal sealed class LauncherPage {
    data object Home : LauncherPage()
    /**
     * The model type is fully qualified because this case is also named Product.
     */
    data class Product(val product: com.gardeto.launcher.model.Product) : LauncherPage()
    data object About : LauncherPage()
}
