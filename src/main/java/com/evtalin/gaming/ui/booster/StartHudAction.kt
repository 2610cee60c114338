package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.ui.MainViewModel

/**
 * Launches the HUD overlay through the view model.
 */
internal fun startHudAction(
    vm: MainViewModel
): () -> Unit {
    // Returns a deferred callback; startHud runs only when it is invoked.
    return {
        vm.startHud()
    }
}
