/*
 * Click handler that flips the shared expanded flag, so each call reverses the last state.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.MutableState

private class GameLauncherExpandToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
