/*
 * Stores each emitted license snapshot in state, then switches ads: disabled when the snapshot
 * shows Pro active, otherwise refreshed unless the license component reports Pro.
 */
package com.evtalin.gaming.ui

import com.evtalin.core.model.LicenseSnapshot
import com.evtalin.core.model.LicenseState
import kotlinx.coroutines.flow.FlowCollector

class LicenseSnapshotCollector(private val viewModel: MainViewModel) : FlowCollector<LicenseSnapshot> {
    override suspend fun emit(snapshot: LicenseSnapshot) {
        val old = viewModel._state.value
        viewModel._state.value = old.copy(
            license = snapshot,
            // Per-feature unlocks are cleared once Pro is active
            unlocked = if (snapshot.state == LicenseState.PRO_ACTIVE) emptySet() else old.unlocked
        )
        if (snapshot.state == LicenseState.PRO_ACTIVE) {
            viewModel.c.ads.disable()
        } else if (!viewModel.c.license.isPro) {
            viewModel.c.ads.refresh()
        }
    }
}
