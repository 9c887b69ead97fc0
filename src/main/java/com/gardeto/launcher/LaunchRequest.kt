package com.gardeto.launcher

/**
 * Carries the product to play on start from a platform entry point into the
 * shared [App] composable.
 */
data class LaunchRequest(val playProductId: String?) {
    /**
     * The empty companion lets entry points attach factory extensions to the type.
     */
    companion object
}
