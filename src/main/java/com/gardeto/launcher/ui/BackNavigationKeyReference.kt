/*
 * Acts as a key-event function, delegating every call to state.onKeyEvent unchanged.
 */
package com.gardeto.launcher.ui

import androidx.compose.ui.input.key.KeyEvent

internal class BackNavigationKeyReference(
    private val state: BackNavigationState
) : (KeyEvent) -> Boolean by state::onKeyEvent
