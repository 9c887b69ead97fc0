/*
 * Forwards each key event to the state's onKeyEvent and returns its Boolean result.
 */
package com.gardeto.launcher.ui

import androidx.compose.ui.input.key.KeyEvent

internal class BackNavigationKeyListener(
    private val state: BackNavigationState
) : (KeyEvent) -> Boolean by state::onKeyEvent
