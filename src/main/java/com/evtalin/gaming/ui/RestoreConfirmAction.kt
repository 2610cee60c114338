/*
 * Handles the restore dialog's confirm action by passing the trimmed id to the view model.
 */
package com.evtalin.gaming.ui

import androidx.compose.runtime.MutableState
import kotlin.text.trim

private class RestoreConfirmAction(
    private val vm: MainViewModel,
    private val restoreId: MutableState<String>,
    private val showRestoreDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only input keeps the dialog open and starts no restore.
        if (restoreId.value.isNotBlank()) {
            vm.restoreWithId(restoreId.value.trim())
            showRestoreDialog.value = false
        }
    }
}
