/*
 * Text-change callback that stores each new input string in the shared query state, replacing the
 * old one.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.MutableState

private class GameLauncherQueryChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
