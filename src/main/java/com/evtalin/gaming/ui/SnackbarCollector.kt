package com.evtalin.gaming.ui

import kotlinx.coroutines.flow.FlowCollector

class SnackbarCollector(private val viewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        // Each emission replaces snackbar; other state fields are kept.
        viewModel._state.value = viewModel._state.value.copy(snackbar = message)
    }
}
