/*
 * States of a game operation: installing with progress, or playing.
 */
package com.gardeto.launcher.install

sealed class GameOpState {
    data class Installing(val progress: GameInstaller.Progress) : GameOpState()
    data object Playing : GameOpState()
}
