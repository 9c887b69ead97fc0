package com.gardeto.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

// Unregisters the window key listener when the effect leaves composition.
internal class BackNavigationDisposable(
    private val windowKeys: WindowKeyHandler?
) : DisposableEffectResult {
    /**
     * Registering null clears the listener; when no window handler exists, disposing does nothing.
     */
    override fun dispose() {
        windowKeys?.register(null)
    }
}
