/*
 * Runs the display restore on the IO dispatcher, then puts its result lines into the view model's
 * UI state.
 */
package com.evtalin.gaming.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RestoreDisplayCollector(private val viewModel: MainViewModel) {
    suspend fun run() {
        val r = withContext(Dispatchers.IO) { RestoreDisplayInternalResult(viewModel).fetch() }
        // copy keeps every other state field as it was.
        viewModel._state.value = viewModel._state.value.copy(
            toolTitle = "Ajustes restaurados",
            toolLines = r.lines,
            snackbar = "Pantalla y animaciones restauradas",
        )
    }
}
