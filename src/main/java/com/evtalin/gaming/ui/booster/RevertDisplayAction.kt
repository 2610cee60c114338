/*
 * A zero-argument callback that forwards to the view model's revertDisplayChanges.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.ui.MainViewModel

internal class RevertDisplayAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.revertDisplayChanges()
    }
}
