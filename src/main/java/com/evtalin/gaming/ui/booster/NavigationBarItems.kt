/*
 * Emits one bottom item per BoosterSection, in enum order, inside the navigation bar's row scope.
 * Each item gets the currently selected section and a handler that writes to sectionState.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NavigationBarItems(private val sectionState: MutableState<BoosterSection>) {
    @Composable
    operator fun invoke(navigationBarScope: RowScope) {
        BoosterSection.values().forEach { section ->
            val selected = sectionState.value
            // Without a key, remember keeps one handler per item position across recompositions.
            val onSelect = remember { SectionSelectedHandler(sectionState) }
            with(navigationBarScope) { BottomItem(section, selected, onSelect) }
        }
    }
}
