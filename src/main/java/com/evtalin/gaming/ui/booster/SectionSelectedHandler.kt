/*
 * A callback that takes a BoosterSection and stores it as the current value of the given section
 * state.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.MutableState

internal class SectionSelectedHandler(private val sectionState: MutableState<BoosterSection>) : (BoosterSection) -> Unit {
    override fun invoke(section: BoosterSection) {
        sectionState.value = section
    }
}
