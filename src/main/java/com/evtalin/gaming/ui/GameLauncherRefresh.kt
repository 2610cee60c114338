/*
 * No-argument callback that asks the view model to refresh its game list.
 */
package com.evtalin.gaming.ui

private class GameLauncherRefresh(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.refreshGames()
}
