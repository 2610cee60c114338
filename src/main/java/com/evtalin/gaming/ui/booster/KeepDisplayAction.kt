/*
 * A zero-argument callback that forwards to the view model's keepDisplayChanges.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.ui.MainViewModel

internal class KeepDisplayAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.keepDisplayChanges()
    }
}
