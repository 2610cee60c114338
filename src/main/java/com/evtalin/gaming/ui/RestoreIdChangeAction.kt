/*
 * Text-change callback that stores each edit of the restore id in shared dialog state.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.MutableState

private class RestoreIdChangeAction(private val restoreId: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        restoreId.value = value
    }
}
