/*
 * A callback that sets the shared section state to the PRO section.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.MutableState

internal class ProSectionSelector(private val sectionState: MutableState<BoosterSection>) : () -> Unit {
    override fun invoke() {
        sectionState.value = BoosterSection.PRO
    }
}
