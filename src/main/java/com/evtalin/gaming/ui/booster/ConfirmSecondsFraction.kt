/*
 * Turns the displayed confirm countdown into a fraction of 15 seconds, so 6 seconds gives 0.4.
 */
package com.evtalin.gaming.ui.booster

import com.evtalin.gaming.ui.MainUiState

internal class ConfirmSecondsFraction(private val state: MainUiState) : () -> Float {
    override fun invoke(): Float {
        val total = 15f
        val seconds = state.displayConfirmSeconds.toFloat()
        return seconds / total
    }
}
