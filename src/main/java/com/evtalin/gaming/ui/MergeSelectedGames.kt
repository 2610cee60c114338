/*
 * Re-detects installed games off the main thread, adds each selected package not yet listed with
 * its label, and publishes the result sorted by lowercase label into state.
 */
package com.evtalin.gaming.ui

import androidx.lifecycle.viewModelScope
import com.evtalin.core.model.GameApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Merges the selected packages into the detected games list. */
internal fun MainViewModel.mergeSelectedGames(selected: Set<String>) {
    viewModelScope.launch {
        val current = withContext(Dispatchers.IO) { detectInstalledGames(this@mergeSelectedGames) }.toMutableList()
        selected.forEach { pkg ->
            if (current.none { it.packageName == pkg }) {
                current.add(GameApp(pkg, withContext(Dispatchers.IO) { appLabelOrPackage(this@mergeSelectedGames, pkg) }))
            }
        }
        _state.value = _state.value.copy(games = current.sortedBy { it.label.lowercase() })
    }
}
