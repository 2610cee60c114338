/*
 * Asks the view model's games source for the installed game list.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.GameApp

fun detectInstalledGames(model: MainViewModel): List<GameApp> = model.c.games.installedGames()
