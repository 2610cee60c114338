/*
 * Callback bound to a single game that asks the view model to open that game's settings.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.GameApp

private class GameLauncherOpenSettings(
    private val vm: MainViewModel,
    private val game: GameApp,
) : () -> Unit {
    override fun invoke() = vm.openGameSettings(game)
}
