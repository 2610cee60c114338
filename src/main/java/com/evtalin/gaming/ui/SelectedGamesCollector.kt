/*
 * Stores the emitted package set with the graphics profile key and config of its first package,
 * then merges the selection into the view model.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.GfxConfig
import kotlinx.coroutines.flow.FlowCollector

class SelectedGamesCollector(private val viewModel: MainViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(packages: Set<String>) {
        val firstPkg = packages.firstOrNull()
        // An empty set or blank first package gets the BALANCED key and a default GfxConfig
        // without querying gfx.
        val selectedGfxKey = if (firstPkg.isNullOrBlank()) {
            "BALANCED"
        } else {
            viewModel.c.gfx.savedKey(firstPkg)
        }
        val gfxConfig = if (firstPkg.isNullOrBlank()) {
            GfxConfig()
        } else {
            viewModel.c.gfx.config(firstPkg)
        }
        viewModel._state.value = viewModel._state.value.copy(
            selectedGames = packages,
            gfxProfileKey = selectedGfxKey,
            gfxConfig = gfxConfig
        )
        viewModel.mergeSelectedGames(packages)
    }
}
