/*
 * Closes the restore dialog by clearing its shared visibility flag and leaves the typed id
 * untouched.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.MutableState

private class RestoreDismissAction(private val showRestoreDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRestoreDialog.value = false
    }
}
