/*
 * Holds one replaceable key callback. handle forwards events to it, or returns false so they stay
 * unconsumed when none is registered.
 */
package com.gardeto.launcher.ui

import androidx.compose.ui.input.key.KeyEvent

class WindowKeyHandler {
    private var handler: ((KeyEvent) -> Boolean)? = null

    internal fun register(handler: ((KeyEvent) -> Boolean)?) {
        this.handler = handler
    }

    fun handle(event: KeyEvent): Boolean {
        val handler = handler ?: return false
        return handler(event)
    }
}
