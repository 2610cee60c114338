/*
 * Callback bound to a single game that asks the view model to start a session for that game.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.GameApp

private class GameLauncherStartSession(
    private val vm: MainViewModel,
    private val game: GameApp,
) : () -> Unit {
    override fun invoke() = vm.startSession(game)
}
